package hob.ssl;

public final class r3
{
public l2w key1 = null;
public l2w key2 = null;
public l2w key3 = null;
public l2w key4 = null;
public l2w key5 = null;
public l2w key6 = null;
public l2w key7 = null;
public l2w key8 = null;
}
