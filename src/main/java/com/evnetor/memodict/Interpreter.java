/*
 * Runs a stack-based bytecode program. load reads a header and the code bytes, and execute then
 * fetches one opcode byte at a time from code at ip and dispatches on it. Operands share one
 * Vector stack as boxed Integer, Boolean and Character values, Strings, byte arrays or null. Calls
 * use the same stack: invoke pushes a return address and the caller's frame, and frame slots are
 * addressed relative to frame. Global values sit in the separate locals Vector. load must run
 * before execute, since it creates code, locals and stack.
 */
package com.evnetor.memodict;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class Interpreter
{
    /**
     * Index in code of the next byte to fetch. Each opcode moves it past its own inline operands,
     * and jumps, calls and returns overwrite it.
     */
    private int ip = 0;
    /**
     * Stack index where the current call's slots begin. The two slots just below hold the saved
     * frame and the return address, and the caller's arguments lie below those.
     */
    private int frame = 0;
    /**
     * Slots for the store-local and load-local opcodes, addressed by a two-byte index. load sizes
     * this Vector and fills it with nulls.
     */
    Vector locals;
    /**
     * Operand stack shared by expression evaluation and calls; its top is the last element.
     */
    private Vector stack;
    private byte[] code;
    /**
     * Stream layout: a big-endian-style header of two unsigned shorts (local count, then start ip)
     * followed by the code bytes. Read failures are printed and thrown to the caller.
     */
    final void load (InputStream is) throws IOException
    {
        int localCount = 0;
        ip                      = 0;
        frame                   = 0;

        try
        {
            // The code size is derived from available(): with 104 bytes available, 100 code bytes
            // follow the 4-byte header.
            int length    = is.available();
            byte[] buffer = new byte[4];
            DataInputStream in = new DataInputStream(is);
            in.readFully(buffer, 0, 4);

            localCount  = ByteUtil.readUnsignedShort (buffer, 0);
            ip          = ByteUtil.readUnsignedShort (buffer, 2);
            code        = new byte[length - 4];
            in.readFully(code, 0, length - 4);
        }
        catch (Exception ex)
        {
            // Every failure, including a short stream, reaches the caller only as message text. ip
            // and frame are already zero at that point, but locals and stack are not rebuilt.
            System.out.println("Error: " + ex);
            throw new IOException(ex.toString());
        }

        // The Vector constructor only reserves capacity, so the nulls are added to give it size
        // localCount. Without them, setElementAt in store-local would throw for every index.
        locals = new Vector (localCount);
        for (int i = 0 ; i < localCount ; i ++)
            locals.addElement (null);

        // A fresh empty stack discards any values left by a previous run.
        stack  = new Vector ();
    }

    /**
     * Stops when ip reaches the end of code, at a halt opcode, or at a return whose saved address
     * is negative. A failed cast or a pop on an empty stack throws out of this method.
     */
    final void execute (int localCount)
    {
        // Execution starts at the start ip read by load.

        while (ip < code.length)
        {
            // ip moves past the opcode before dispatch, so inline operand reads below start at the
            // byte after it.
            byte op = code[ip++];
            switch (op)
            {
                case 1: // add
                    // The right operand is popped first. With 7 then 2 pushed, add yields 9, and
                    // the same order makes sub give 5, mul 14, div 3 and mod 1. Results wrap on
                    // int overflow.
                    int u = ((Integer)pop()).intValue();
                    pushInt ( ((Integer)pop()).intValue() + u );
                    break;

                case 2: // sub
                    int d = ((Integer)pop()).intValue();
                    pushInt ( ((Integer)pop()).intValue() - d );
                    break;

                case 3: // mul
                    int v = ((Integer)pop()).intValue();
                    pushInt ( ((Integer)pop()).intValue() * v );
                    break;

                case 4: // div
                    int w = ((Integer)pop()).intValue();
                    // A zero divisor throws ArithmeticException, and the same happens for mod,
                    // which ends execute.
                    pushInt ( ((Integer)pop()).intValue() / w );
                    break;

                case 5: // mod
                    int modulus = ((Integer)pop()).intValue();
                    pushInt ( ((Integer)pop()).intValue() % modulus );
                    break;

                case 6: // increment
                    pushInt ( ((Integer)pop()).intValue() + 1 );
                    break;

                case 7: // decrement
                    pushInt ( ((Integer)pop()).intValue() - 1 );
                    break;

                case 9: // shift left
                    int shiftLeftBy = ((Integer)pop()).intValue();
                    // Java int shifts use only the low five bits of the count, so shifting by 33
                    // acts like shifting by 1. The >> operator keeps the sign.
                    pushInt ( ((Integer)pop()).intValue() << shiftLeftBy );
                    break;
                case 10: // shift right
                    int shiftRightBy = ((Integer)pop()).intValue();
                    pushInt ( ((Integer)pop()).intValue() >> shiftRightBy );
                    break;
                case 11: // bitwise not
                    pushInt ( ~((Integer)pop()).intValue() );
                    break;
                case 12: // bitwise and
                    int p = ((Integer)pop()).intValue();
                    pushInt ( ((Integer)pop()).intValue() & p );
                    break;
                case 13: // bitwise or
                    int orBits = ((Integer)pop()).intValue();
                    pushInt ( ((Integer)pop()).intValue() | orBits );
                    break;
                case 14: // bitwise xor
                    int xorBits = ((Integer)pop()).intValue();
                    pushInt ( ((Integer)pop()).intValue() ^ xorBits );
                    break;
                case 20: // logical not
                    // The logical opcodes need Boolean operands; an Integer here fails the cast.
                    pushBoolean( !((Boolean)pop()).booleanValue());
                    break;
                case 21: // logical and
                    boolean f = ((Boolean)pop()).booleanValue();
                    // Both operands are already evaluated and popped, so && and || here skip no
                    // work.
                    pushBoolean( ((Boolean)pop()).booleanValue() && f );
                    break;
                case 22: // logical or
                    boolean g = ((Boolean)pop()).booleanValue();
                    pushBoolean( ((Boolean)pop()).booleanValue() || g );
                    break;
                case 23: // logical xor
                    boolean h = ((Boolean)pop()).booleanValue();
                    pushBoolean( ((Boolean)pop()).booleanValue() ^ h );
                    break;
                case 24: // ==
                    Object o1 = pop();
                    Object o2 = pop();
                    // A null compares by identity, so null against null gives true and null
                    // against a number gives false. Otherwise both values must be Integers.
                    if (o1 == null || o2 == null)
                        pushBoolean(o1 == o2);
                    else
                    {
                        int i = ((Integer)o1).intValue();
                        pushBoolean (((Integer)o2).intValue() == i);
                    }
                    break;
                case 25: // !=
                    Object o3 = pop();
                    Object o4 = pop();
                    if (o3 == null || o4 == null)
                        pushBoolean(o3 != o4);
                    else
                    {
                        int j = ((Integer)o3).intValue();
                        pushBoolean (((Integer)o4).intValue() != j);
                    }
                    break;
                case 26: // <
                    // Comparisons pop the right side first: pushing 3 then 5 and applying < yields
                    // true.
                    int k = ((Integer)pop()).intValue();
                    pushBoolean( ((Integer)pop()).intValue() < k );
                    break;
                case 27: // <=
                    int l = ((Integer)pop()).intValue();
                    pushBoolean( ((Integer)pop()).intValue() <= l );
                    break;
                case 28: // >
                    int m = ((Integer)pop()).intValue();
                    pushBoolean( ((Integer)pop()).intValue() > m );
                    break;
                case 29: // >=
                    int n = ((Integer)pop()).intValue();
                    pushBoolean( ((Integer)pop()).intValue() >= n );
                    break;
                case 31: // nop
                    break;

                case 32: // goto
                    // Jump targets are absolute code indexes, read from the two bytes after the
                    // opcode.
                    ip = ByteUtil.readUnsignedShort (code, ip);
                    break;

                case 33: // jump if true
                {
                    boolean q = ((Boolean)pop()).booleanValue();
                    // The target is read before the decision. When the branch is not taken, ip
                    // skips the two target bytes to land on the next opcode.
                    int    jumpTarget = ByteUtil.readUnsignedShort (code, ip);
                    if (q)
                        ip = jumpTarget;
                    else
                        ip += 2;
                }
                break;

                case 34: // jump if false
                {
                    boolean r = ((Boolean)pop()).booleanValue();
                    int    jumpTarget = ByteUtil.readUnsignedShort (code, ip);
                    if ( ! r)
                        ip = jumpTarget;
                    else
                        ip += 2;
                }
                break;

                case 35: // invoke: push return address and caller frame
                    int callTarget = ByteUtil.readUnsignedShort (code, ip);
                    // The saved address ip + 2 points past the two-byte target. After these
                    // pushes, frame equals the stack size, so the callee's first slot is frame + 0
                    // and the caller's last argument sits at frame - 3.
                    pushInt(ip + 2);
                    pushInt(frame);
                    ip = callTarget;
                    frame = stack.size ();
                    break;

                case 36: // return without value
                {
                    // The byte after the opcode is the number of caller-pushed arguments to drop
                    // once the saved frame and return address are popped.
                    byte i = code[ip++];
                    // Pops every slot from the top down to frame, which leaves the saved frame on
                    // top.
                    for (int j = stack.size () - 1 ; j >= frame ; j--)
                        pop ();
                    frame = ((Integer)pop()).intValue();
                    ip = ((Integer)pop()).intValue();
                    // A negative saved return address ends execute at once, leaving the argument
                    // slots on the stack.
                    if (ip < 0) return;
                    for (int e = 0 ; e < i ; e++)
                        pop ();
                }
                break;

                case 37: // return with the frame's first value
                {
                    byte i = code[ip++];
                    // The returned value is the slot at frame, the callee's first slot, not the
                    // stack top. For frame slots x and y it returns x. It is saved before the
                    // frame is cleared and pushed where the arguments were.
                    Object topObj = stack.elementAt (frame);
                    for (int j = stack.size () - 1 ; j >= frame ; j--)
                        pop ();

                    frame = ((Integer)pop()).intValue();
                    ip = ((Integer)pop()).intValue();
                    for (int e = 0 ; e < i ; e++)
                        pop ();

                    pushObject (topObj);
                }
                break;

                case 39: // halt
                    return;

                case 55: // store local
                {
                    // The index is read before ip skips it. An index at or beyond the local count
                    // makes the Vector throw.
                    int i      = ByteUtil.readUnsignedShort (code, ip);
                    Object obj = pop();
                    locals.setElementAt(obj, i);
                    ip += 2;
                }
                break;

                case 54: // load local
                {
                    int i      = ByteUtil.readUnsignedShort (code, ip);
                    Object obj = locals.elementAt(i);
                    pushObject(obj);
                    ip += 2;
                }
                break;

                case 56: // load frame slot (signed offset)
                {
                    // Values above 32767 are read as negative offsets: 65533 becomes -3, which
                    // reaches the last argument below the return address and saved frame.
                    int i = ByteUtil.readUnsignedShort (code, ip);
                    if (i > 32767) i -= 65536;
                    pushObject( stack.elementAt (frame + i) );
                    ip += 2;
                }
                break;

                case 57: // store frame slot (signed offset)
                {
                    int i = ByteUtil.readUnsignedShort (code, ip);
                    if (i > 32767) i -= 65536;
                    Object obj = pop();
                    // Overwrites an existing stack position in place. The slot must already have
                    // been pushed, since setElementAt cannot grow the Vector.
                    stack.setElementAt(obj, frame + i);
                    ip += 2;
                }
                break;

                case 70: // print
                    print ();
                    break;
                case 71: // println
                    println ();
                    break;

                case 72: // byte array read
                    int readIndex = ((Integer)pop()).intValue();
                    // The byte is sign-extended, so a stored 0xFF reads back as -1.
                    pushInt ( ((byte[])pop()) [ readIndex ] );
                    break;

                case 73: // byte array write
                    // Pops the value, then the index, then the array, so the array must be pushed
                    // first. Only the low 8 bits are kept: 300 is stored as 44.
                    int writeValue = ((Integer)pop()).intValue();
                    int writeIndex = ((Integer)pop()).intValue();
                    byte[]  byteArray = (byte[])pop();
                    byteArray[writeIndex] = (byte)writeValue;
                    break;

                case 74: // unsigned short read from byte array
                    int shortOffset = ((Integer)pop()).intValue();
                    // Pops the offset and then the array, and pushes ByteUtil's two-byte reading
                    // at that offset.
                    pushInt ( ByteUtil.readUnsignedShort ((byte[])pop(), shortOffset));
                    break;

                case 60: // length of string or byte array
                    Object strObj = pop();
                    // Any value other than a String is cast to byte[], so other types throw
                    // ClassCastException.
                    if (strObj instanceof String)
                        pushInt ( ((String)strObj).length() );
                    else
                        pushInt ( ((byte[])strObj).length );
                    break;
                case 61: // charAt
                    int charIndex = ((Integer)pop()).intValue();
                    // Pushes a Character, not an Integer; opcode 66 turns it into a number.
                    pushChar (((String)pop()).charAt(charIndex));
                    break;
                case 62: // indexOf
                    // The text to find is on top and the searched string below it; a miss pushes
                    // -1.
                    String searchText = (String)pop();
                    pushInt ( ((String)pop()).indexOf(searchText) );
                    break;
                case 63: // substring
                    int substringEnd = ((Integer)pop()).intValue();
                    int substringBegin = ((Integer)pop()).intValue();
                    // The stack order is string, begin, end, with end exclusive: "memo", 1, 3
                    // gives "em".
                    pushString( ((String)pop()).substring(substringBegin, substringEnd) );
                    break;
                case 64: // toLowerCase
                    pushString( ((String)pop()).toLowerCase() );
                    break;
                case 65: // toUpperCase
                    pushString( ((String)pop()).toUpperCase() );
                    break;
                case 66: // string or char to int
                    Object s = pop();
                    int i = 0;
                    // Parse failures are swallowed, so "12" gives 12 but "x" gives 0. A Character
                    // gives its code, so 'A' gives 65. Any other value, null included, gives 0.
                    if (s instanceof String)
                    {
                        try { i = Integer.parseInt((String)s); }
                        catch (Exception ex)
                        {
                        }
                    }
                    else if (s instanceof Character)
                    {
                        i = ((Character)s).charValue();
                    }
                    pushInt( i );
                    break;
                case 67: // trim
                    pushString( ((String)pop()).trim() );
                    break;
                case 40: // push null
                    pushNull();
                    break;
                case 43: // char literal
                    int  charCode = ByteUtil.readUnsignedShort (code, ip);
                    // The two operand bytes become one UTF-16 code unit.
                    char ch  = (char)charCode;
                    ip += 2;
                    pushChar(ch);
                    break;
                case 44: // int literal
                    // The literal takes four inline bytes, and ip then skips them.
                    int  intval= ByteUtil.readInt (code, ip);
                    ip += 4;
                    pushInt(intval);
                    break;
                case 45: // string literal
                    String stringv = ByteUtil.readString (code, ip);
                    // ip skips a two-byte prefix plus two bytes per character, so "abc" advances
                    // it by 8.
                    ip += (2 + (stringv.length() << 1));
                    pushString(stringv);
                    break;
                case 42: // push true
                    pushBoolean(true);
                    break;
                case 41: // push false
                    pushBoolean(false);
                    break;
                case 50: // pop
                    pop ();
                    break;
                case 52: // dup
                    // The same reference is pushed twice, so a byte array is shared between both
                    // slots, not copied.
                    Object obj = pop();
                    pushObject (obj);
                    pushObject (obj);
                    break;
                case 53: // swap
                    Object obj1 = pop();
                    Object obj2 = pop();
                    // The former top is pushed first. With A under B, afterwards B lies under A.
                    pushObject(obj1);
                    pushObject(obj2);
                    break;
                default:
                	// An unknown opcode is reported, and execution continues with the following
                	// byte.
                	System.out.println("Error: op=" + Integer.toHexString(op) + " ip=" + ip);
	                break;
            }
        }
    }

    private void print ()
    {
        Object o1 = pop();
        // print(Object) writes "null" for null and the value's toString otherwise.
        System.out.print (o1);
    }

    private void println ()
    {
        Object o1 = pop();
        System.out.println(o1);
    }

    private Object pop ()
    {
        // Removes and returns the last element. On an empty stack, elementAt(-1) throws
        // ArrayIndexOutOfBoundsException, which ends execute.
        Object obj = stack.elementAt(stack.size() - 1);
        stack.removeElementAt (stack.size() - 1);
        return obj;
    }

    private void pushNull ()
    {
        stack.addElement (null);
    }
    private void pushBoolean (boolean b)
    {
        stack.addElement (new Boolean(b));
    }
    private void pushInt (int val)
    {
        stack.addElement (new Integer(val));
    }
    private void pushChar (char ch)
    {
        stack.addElement (new Character(ch));
    }
    private void pushString (String s)
    {
        stack.addElement (s);
    }
    private void pushObject (Object obj)
    {
        stack.addElement (obj);
    }
}
