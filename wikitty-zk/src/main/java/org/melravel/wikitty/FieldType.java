package org.melravel.wikitty;

/**
 * The type of a field of a WikittyExtension.
 */
public class FieldType {

}
