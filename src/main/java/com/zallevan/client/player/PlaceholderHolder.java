/*
 * Empty package-private class that declares no fields, methods or behavior.
 */
package com.zallevan.client.player;

class PlaceholderHolder {
}
