/*
 * Type of MainPlayer's dir field; nothing reads or writes it yet.
 */
package mcdz;

public class KDirection
{
}
