/*
 * Holds an object id and an object type id as a serializable bean.
 */
package com.ap4.mm.elergone;

import java.util.UUID;

public class MaintenanceObjectsShared implements java.io.Serializable {
	/**
	 * Both ids start null and are public, so they can be set directly or through the setters.
	 */
	public UUID objectId = null;
	public UUID objectTypeId = null;
	
	public UUID getObjectId() {
		return objectId;
	}
	public void setObjectId(UUID objectId) {
		this.objectId = objectId;
	}
	public UUID getObjectTypeId() {
		return objectTypeId;
	}
	public void setObjectTypeId(UUID objectTypeId) {
		this.objectTypeId = objectTypeId;
	}
	
	
}
