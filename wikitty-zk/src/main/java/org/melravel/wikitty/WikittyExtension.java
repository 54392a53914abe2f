package org.melravel.wikitty;

/**
 * A named set of fields that wikitties can carry.
 */
public class WikittyExtension {

}
