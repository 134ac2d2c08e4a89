package crypto.ssl;

/**
 * Entries of a distinguished name.
 */

public final  class NameSequence
                   {
                    //number of entries
                    public int count;

                    //encoded areas of the entries
                    public BlockChain[] names;
                   }
