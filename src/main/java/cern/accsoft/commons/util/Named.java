package cern.accsoft.commons.util;

/**
 * Something that is known by a name.
 */
public interface Named {

    String getName();
}
