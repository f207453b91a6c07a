/*
 * Every field is public and starts null or zero, except ready, which starts true, so callers fill
 * in only the parts a given digest uses.
 */
package NorriTor;

/**
 * Holds the saved state of a hash digest.
 *
 */
public class DigestState
{
	public byte[] data = null;
	
	public byte[] iv = null;
	
	public byte[] key = null;

	public byte[] tag = null;

	public int blockSize = 0;
	public int offset = 0;
	public boolean ready = true;
	public long totalBytes = 0L;
	public long remainingBytes = 0L;
	
	public long[] hashState = null;
	public byte[] rsabuffer = null;
	
	public long[] counters = null;
	public int[] indices = null;
	public int count = 0;
}
