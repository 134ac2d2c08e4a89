package hob.ssl;

import crypto.ssl.LinkNode;

public final class r3
{
public LinkNode key1 = null;
public LinkNode key2 = null;
public LinkNode key3 = null;
public LinkNode key4 = null;
public LinkNode key5 = null;
public LinkNode key6 = null;
public LinkNode key7 = null;
public LinkNode key8 = null;
}
