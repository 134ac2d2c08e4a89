package hob.ssl.odsp;

import java.awt.Frame;

/**
 * The context the dialogs of a program are shown in: the parent frame, the program's text (its
 * name) and the program type.
 */

public class SwitchTo
{
  public final Frame fParent;
  public final String strName;
  public final int inProgType;

  public SwitchTo(Frame parent, String name, int progType)
  {
    fParent = parent;
    strName = name;
    inProgType = progType;
  }
}
