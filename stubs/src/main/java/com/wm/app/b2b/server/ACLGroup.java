// Stand-in for an access control list of the host server (see ACLManager).
package com.wm.app.b2b.server;

public class ACLGroup {
}
