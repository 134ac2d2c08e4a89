package hob.ssl.odsp;

import java.util.Properties;

/**
 * Base of the certificate handling front ends: the program type and environment they run in.
 */

public class BackingSecu
{
  /* the type of the main program (handed to SwitchTo) */
  protected int inc_mymainprogtype;
  /* the properties of the environment, if any */
  protected Properties claVveProps;
  /* the help browser, if any */
  protected Object claHelpBro;
  /* flags of the environment */
  protected int inc_env_flags;
}
