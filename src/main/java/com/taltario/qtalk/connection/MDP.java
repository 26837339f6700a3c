package com.taltario.qtalk.connection;

/**
 * Named by the call-engine interfaces of this package; nothing calls a member of it.
 */
public class MDP {
}
