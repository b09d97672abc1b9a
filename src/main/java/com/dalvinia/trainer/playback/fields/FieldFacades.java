/*
 * Walks field trees. getRequest climbs parents to the enclosing request, and find descends through
 * children by identity. isReachable combines the two: it parses the request again with its current
 * parsers and searches the fresh tree.
 */
package com.dalvinia.trainer.playback.fields;

/**
 * Finding the request a field belongs to, and whether a field still exists.
 */
public class FieldFacades
{
    /** The request the field is part of; null for a field of a response. */
    public static HttpRequestFieldFacade getRequest(FieldFacade field)
    {
        for (FieldFacade f = field; f != null; f = f.getParent())
            if (f instanceof HttpRequestFieldFacade)
                return (HttpRequestFieldFacade)f;
        return null;
    }

    /** Whether the field is still found when its request is parsed again (parsers may have changed). */
    public static boolean isReachable(FieldFacade field)
    {
        HttpRequestFieldFacade request = getRequest(field);
        return request != null
            && find(new HttpRequestFieldFacade(request.getTransaction(), request.getParsers()), field.getLocalIdentity()) != null;
    }

    /** The field of the tree with the identity, or null. */
    public static FieldFacade find(FieldFacade root, String identity)
    {
        if (identity.equals(root.getLocalIdentity()))
            return root;
        // Each identity extends its parent's with "/name#n", so a subtree whose identity is not a
        // prefix of the target cannot hold it and is skipped. A target ending in /headers/Host#0,
        // for instance, is searched only below the headers field.
        if (!identity.startsWith(root.getLocalIdentity()))
            return null;
        for (FieldFacade child : root.getChildren())
        {
            FieldFacade found = find(child, identity);
            if (found != null)
                return found;
        }
        return null;
    }
}
