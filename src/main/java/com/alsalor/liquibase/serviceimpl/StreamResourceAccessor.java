/*
 * Liquibase resource accessor that answers every open request with the same in-memory bytes and
 * reports no locations or listed resources.
 */
package com.alsalor.liquibase.serviceimpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.SortedSet;
import java.util.TreeSet;

import liquibase.resource.AbstractResourceAccessor;
import liquibase.resource.InputStreamList;

/**
 * Resource accessor that serves the same in-memory bytes for any requested resource.
 */
public class StreamResourceAccessor extends AbstractResourceAccessor {

    /**
     * Held by reference, so later changes to the caller's array show up in streams opened
     * afterwards.
     */
    byte[] bytes;

    public StreamResourceAccessor(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public InputStreamList openStreams(String relativeTo, String path) throws IOException {
        // Ignores relativeTo and path, and each call wraps the bytes in a new stream, so every
        // open reads from the first byte.
        return new InputStreamList(null, new ByteArrayInputStream(bytes));
    }

    @Override
    public SortedSet<String> describeLocations() {
        return new TreeSet<>();
    }

    @Override
    public SortedSet<String> list(String relativeTo, String path, boolean includeFiles, boolean includeDirectories, boolean recursive) throws IOException {
        // Always empty, so any lookup by listing finds nothing even though openStreams succeeds
        // for any path.
        return new TreeSet<>();
    }

}
