package com.quaterio.update;

public interface UpdateFilter {

	boolean filterSelectedUpdates(String profileId, String username, String password);

}
