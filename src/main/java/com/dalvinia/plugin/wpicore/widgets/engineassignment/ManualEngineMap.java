/*
 * Maps engine endpoints to RemoteEngineAssignment objects, so one engine reached under different
 * host names or addresses shares a single assignment. Each assignment is stored under the HostPort
 * it was created for and under every socket address the resolver gives for it.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.dalvinia.net.hostname.HostPort;
import com.dalvinia.net.hostname.HostnameResolver;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class ManualEngineMap {
    /**
     * Tries the exact HostPort first, then each resolved address. Only when all miss and
     * createifmissing is true does it create an assignment; otherwise it returns null. A hit
     * through an address does not add the HostPort as a key, so later lookups of that HostPort
     * resolve again.
     */
    public RemoteEngineAssignment getAssignment(HostPort hostport, boolean createifmissing) {
        // convenient fast lookup
        RemoteEngineAssignment assignment = _engines.get(hostport);
        if (assignment != null)
            return assignment;
        
        Set<InetSocketAddress> addresses = hostport.toAllSocketAddresses(_resolver);
        // convenient fast lookup for each normalized address
        for (InetSocketAddress addy : addresses) {
            assignment = _engines.get(addy);
            if (assignment != null)
                return assignment;
        }
        
        // slow path
        
        if (!createifmissing)
            return null;
        
        assignment = new RemoteEngineAssignment(hostport);
        
        _engines.put(hostport, assignment);
        for (InetSocketAddress addy : addresses) {
            _engines.put(addy, assignment);
        }
        return assignment;
    }
    
    public void removeAssignment(RemoteEngineAssignment assignment) {
        // Removing through the values view drops every key mapped to the assignment, both HostPort
        // and address keys.
        _engines.values().removeAll(Collections.singleton(assignment));
    }
    
    private final Map<Object, RemoteEngineAssignment> _engines = new HashMap<Object, RemoteEngineAssignment>();
    private final HostnameResolver _resolver = LocalHostnameResolverFactory.INSTANCE.createResolver();
}
