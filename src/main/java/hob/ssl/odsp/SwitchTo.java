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

  public SwitchTo(Frame par1, String par2, int par3)
  {
    fParent = par1;
    strName = par2;
    inProgType = par3;
  }
}
