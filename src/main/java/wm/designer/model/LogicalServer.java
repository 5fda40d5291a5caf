/*
 * Holds a logical server's name, description and physical host, port and alias, filling in the
 * alias on first read from ModelerUtils.
 */
package wm.designer.model;

import wm.designer.ModelerUtils;

public class LogicalServer {

	
	private String name=null;
	private String decription=null;
	private String physicalPort=null;
	private String physicalHost=null;
	private String physicalAlias =null;
	
	public LogicalServer(String name,String host,String port){
		this.name=name;
		this.physicalHost=host;
		this.physicalPort=port;
	}
	
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getHost() {
		return physicalHost;
	}
	public void setHost(String host) {
		physicalHost = host;
	}
	public String getPort() {
		return physicalPort;
	}
	public void setPort(String port) {
		physicalPort = port;
	}
	/**
	 * A null or empty alias counts as unset and is looked up again on each call; any other value
	 * is returned as stored.
	 */
	public String getPhysicalAlias() throws Exception {
		
		// lazily resolve the alias for this logical server
		if(physicalAlias==null || physicalAlias.equals(""))
			try {
				// The lookup uses the current name, so a rename after the alias is stored does not
				// refresh it.
				physicalAlias=ModelerUtils.getServerAliasForLogicalServer(this.getName());
			} catch (Exception e) {
				// Any lookup failure reaches the caller wrapped in a plain Exception.
				throw new Exception(e);
			}
		
		
		return physicalAlias;
	}
	public void setPhysicalAlias(String physicalAlias) {
		this.physicalAlias = physicalAlias;
	}
	public String getDecription() {
		return decription;
	}
	public void setDecription(String decription) {
		this.decription = decription;
	}
	
	
}
