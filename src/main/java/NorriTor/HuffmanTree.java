/*
 * Builds a canonical Huffman decoding table from per-symbol code lengths and decodes symbols from
 * a BitReader; the two factories give DEFLATE's fixed literal/length and distance codes. Each
 * entry packs symbol<<4 | code length, and in the first 512 slots a negative entry instead links a
 * 9-bit prefix to a sub-table for codes of 10 to 15 bits. decodeSymbol consumes only the matched
 * code's length.
 */
package NorriTor;

class HuffmanTree {
  public static final int MAX_BITS = 15;
  private short[] table;

  /**
   * Error code 101, lengths that don't add up, yields null; other errors propagate.
   */
  static HuffmanTree fixedLiteralTree(){
    try{
      byte[] codeLengths = new byte[288];
      int i = 0;
      while (i < 144) {
        codeLengths[i++] = 8;
      }
      while (i < 256) {
        codeLengths[i++] = 9;
      }
      while (i < 280) {
        codeLengths[i++] = 7;
      }
      while (i < 288) {
        codeLengths[i++] = 8;
      }
      return new HuffmanTree(codeLengths);
    }catch(ComponentException ex){
      if(ex.getCode()==101){
	    return null;
      }else{
        throw ex;
      }
    }
  }  
  
  static HuffmanTree fixedDistanceTree(){
    try{
      byte[] codeLengths = new byte[32];
      int i = 0;
      while (i < 32) {
        codeLengths[i++] = 5;
      }
      return new HuffmanTree(codeLengths);
    }catch(ComponentException ex){
      if(ex.getCode()==101){
	    return null;
      }else{
	    throw ex;
      }
    }
  }  
  
  HuffmanTree(byte[] codeLengths)throws ComponentException{
    buildTable(codeLengths);
  }  
  
  // Builds a 9-bit lookup table with sub-tables for codes longer than 9 bits.
  private void buildTable(byte[] codeLengths)throws ComponentException{
    int[] blCounts = new int[MAX_BITS+1];
    int[] nextCode = new int[MAX_BITS+1];
    for(int i=0; i<MAX_BITS+1; i++){
	  blCounts[i] = 0;
    }     
    for(int i=0; i<MAX_BITS+1; i++){
      nextCode[i] = 0;
    }      
	for(int i=0; i<codeLengths.length; i++){
	  if(codeLengths[i]>0)
            blCounts[codeLengths[i]]++;
    }  
    // code accumulates left-aligned in 16 bits, each length adding its count << (16-bits), and
    // nextCode keeps each length's first code. For lengths of 10 or more, treeSize grows by
    // 2^(bits-9) entries per 9-bit prefix covered; e.g. one 10-bit prefix adds 2.
    int code = 0;
    int treeSize = 512;
	for(int bits=1; bits<=MAX_BITS; bits++){
	  nextCode[bits] = code;
      code += blCounts[bits] << (16 - bits);
      if (bits >= 10) {		
        int start = nextCode[bits] & 0x1ff80;
	    int end = code & 0x1ff80;      
	    treeSize += (end - start) >> (16 - bits);
	  }
	}	
	// The fixed literal lengths sum to 144<<8 + 112<<7 + 24<<9 + 8<<8 = 65536, leaving the low 15
	// bits zero; a total that leaves any of them set throws code 101.
	if ((code & 0x7fff)!= 0){
	  throw new ComponentException(101, "Code lengths don't add up ");
	}
	table = new short[treeSize];
	int treePtr = 512;
	
	// link each 9-bit prefix to its sub-table
	for(int bits=MAX_BITS; bits>=10; bits--){
      // Walks lengths back from 15, recovering each range start by subtraction; each prefix entry
      // stores -treePtr<<4 with the width, and treePtr advances by that sub-table's size.
      int end = code & 0x1ff80;
      code -= blCounts[bits] << (16 - bits);
      int start = code & 0x1ff80;
	  for(int i=start; i<end; i+=1<<7){
	    table[BitUtil.reverse(i)]
	        = (short) ((-treePtr<<4) | bits);
	    treePtr += 1 << (bits-9);
	  }
	}

	for(int i=0; i<codeLengths.length; i++){
	  int bits = codeLengths[i];
	  if(bits == 0)
            continue;
              code = nextCode[bits];
	      int revcode = BitUtil.reverse(code);
		  // A short code fills every slot whose low bits match it, stepping by 1<<bits; a 7-bit
		  // code fills 512/128 = 4 slots.
		  if(bits <=9){
		    do {
              table[revcode]= (short) ((i<<4) | bits);
			  revcode += 1 << bits;
			 
			}while(revcode < 512);
	      }else{
	        int subTree = table[revcode & 511];   
	        int treeLen = 1<<(subTree & 15);
		    subTree = -(subTree >> 4);
		    do {
                table[subTree | (revcode >> 9)]= (short) ((i << 4) | bits);	
                revcode += 1 << bits;
			}while(revcode < treeLen);
		  }
	      // Advances to the next code of this length, one left-aligned step.
	      nextCode[bits] = code + (1<<(16-bits));
		}
    }
	/**
	 * Returns the decoded symbol, or -1 when too few bits remain for a full code; input is
	 * consumed only on success.
	 */
	public int decodeSymbol(BitReader input){
      int lookahead;
      int symbol;
      if ((lookahead = input.peekBits(9)) >= 0) {
    	if ((symbol = table[lookahead]) >= 0) {
          input.dropBits(symbol & 15);
          return symbol >> 4;
        }
        int subtree = -(symbol>> 4);			
        int bitLen = symbol & 15;
        if ((lookahead = input.peekBits(bitLen)) >= 0) {	          
          symbol = table[subtree | (lookahead >> 9)];	          
          input.dropBits(symbol & 15);
          return symbol >> 4;
        } else {
          int bits = input.availableBits();
          lookahead = input.peekBits(bits);
          symbol = table[subtree | (lookahead >> 9)];
          if ((symbol & 15) <= bits) {
            input.dropBits(symbol & 15);
            return symbol >> 4;
          } else {
            return -1;
          }
        }	
	
      } else {
        int bits = input.availableBits();
        lookahead = input.peekBits(bits);
        symbol = table[lookahead];
        if (symbol >= 0 && (symbol & 15) <= bits) {
          input.dropBits(symbol & 15);
          return symbol >> 4;
        } else {
          return -1;

        }  
      }  
    }  
}
