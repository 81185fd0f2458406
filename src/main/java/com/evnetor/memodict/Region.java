/*
 * Holds a rectangle's four edge coordinates and a kind code, which the constructor narrows to a
 * byte.
 */
package com.evnetor.memodict;

public final class Region
{
    public int  top;
    public int  bottom;
    public int  left;
    public int  right;
    public byte kind;
    
    public Region (String name, int kind, int left, int top, int right, int bottom)
    {
        this.kind   = (byte)kind;
        this.left   = left;
        this.top    = top;
        this.right  = right;
        this.bottom = bottom;
    }
}
