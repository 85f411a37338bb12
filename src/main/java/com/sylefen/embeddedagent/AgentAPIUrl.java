/*
 * An empty final class that declares no fields or methods.
 */
package com.sylefen.embeddedagent;

public final class AgentAPIUrl {
}
