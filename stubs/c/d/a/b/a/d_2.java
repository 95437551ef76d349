/*
 * Stand-in for the licensing library's callback of the expansion-file check: the same three
 * answers as d. Not the real library.
 */
package c.d.a.b.a;

public interface d_2 extends d
{
}
