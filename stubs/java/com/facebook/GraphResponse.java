// Stand-in for the Facebook SDK's GraphResponse: an answer that carries nothing.
package com.facebook;

public class GraphResponse {
}
