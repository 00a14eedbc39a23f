package com.ti.msp430.imagereformer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.math.BigInteger;

public class Compression {


	
	BufferedImage source;
	
	public Compression(BufferedImage source){
		this.source = source;	// define input
	}	
	

	
	/**
	 * Encodes one buffer element at a time into 4+4-bit entries. The high nibble holds extra
	 * repeats (0-15) and the low nibble the value, so one entry covers 1 to 16 equal elements. The
	 * first read needs at least 8 elements. Example: five 1s give 0x41.
	 */
	public DataBufferInt rle_4_1bpp(){

		DataBuffer src = source.getRaster().getDataBuffer();
		// Each entry covers at least one element, so one slot per element would already be enough.
		DataBufferInt holder = new DataBufferInt(src.getSize()*10);
			
		int j=0; // counter
		int tmp = 0; // output position
		
		byte[] first8bits = new byte[8]; // found it important for shorthand notation
		for(int i=0; i<8; i++){
			first8bits[i] = (byte) src.getElem(j++);
		}
		byte currentBit = first8bits[0]; // first byte 
		int nextByte = 1; // control to loop for 8 bits
		
		byte nextBit = 0; // next bit to compare
		int rleCount = 0; // rle counter
		int encoded = 0; // pixels written so far

		int src_length = src.getSize(); // shorthand for loops
		
		while(encoded < src_length){		// while the length is not reached	

			
			nextBit = currentBit;
			// A short final group fills only its leading slots; the stale rest may be read ahead
			// but is never encoded.
			if(nextByte == 8){ 
				
				if((src_length - j) > 7){
					for(int i=0; i<8; i++) first8bits[i] = (byte) src.getElem(j++);
				} else {
					int last = src_length - j - 1;
					for(int i=0; i<=last; i++) first8bits[i] = (byte) src.getElem(j++);					
				}
				currentBit = first8bits[0]; // next byte			
				nextByte = 1; // reset control
			} else {
				currentBit = first8bits[nextByte++]; // next bit from current byte
			}
			
			// The last condition ends every run at the buffer end, so lookahead values past it are
			// never counted.
			while ((currentBit == nextBit) && (rleCount < 15) && (encoded + rleCount + 1 < src_length)) { // as long as the next bit == current bit AND max count not reached AND not at end 
				
				rleCount++; // increment count
				nextBit = currentBit; // shift bits
				if(nextByte == 8){ 
					if((src_length - j) > 7){
						for(int i=0; i<8; i++) first8bits[i] = (byte) src.getElem(j++);
					} else {
						int last = src_length - j - 1;
						for(int i=0; i<=last; i++) first8bits[i] = (byte) src.getElem(j++);					
					}
					currentBit = first8bits[0]; // next byte			
					nextByte = 1; // reset control
				} else {
					currentBit = first8bits[nextByte++]; // next bit from current byte
				}
			}
			// nextBit must be 0-15; a wider or negative value would overwrite the count bits.
			holder.setElem(tmp++, ((rleCount << 4) | nextBit));	// put that into the temp buffer
			// rleCount counts the repeats after the first element, hence the +1.
			encoded += rleCount + 1; // pixels of this entry
			rleCount = 0; // reset counter
		}
		
		// restore the compressed stuff to final buffer
		DataBufferInt returnValue = new DataBufferInt(tmp); // store final stuff in here
		// Copies only the tmp entries written, trimming the oversized holder.
		for(j=0; j<tmp; j++){
			returnValue.setElem(j, holder.getElem(j));
		}		
		
		return returnValue;
	}	
	

	
	/**
	 * Same entry format as rle_4_1bpp, but elements are read in groups of 4, so at least 4 are
	 * needed.
	 */
	public DataBufferInt rle_4_2bpp(){

		DataBuffer src = source.getRaster().getDataBuffer();		// get data from source
		DataBufferInt holder = new DataBufferInt(src.getSize()*10);	// create space for holder variables
			
		int j=0; // counter
		int tmp = 0; // output position
		
		byte[] first2bits = new byte[4]; // found it important for shorthand notation
		for(int i=0; i<4; i++){
			first2bits[i] = (byte) src.getElem(j++);
		}
		byte currentBit = first2bits[0]; // first byte 
		int nextByte = 1; // control to loop for 4 bits (2bpp x4)
		
		byte nextBit = 0; // next bit to compare
		int rleCount = 0; // rle counter
		int encoded = 0; // pixels written so far

		int src_length = src.getSize(); // shorthand for loops
		
		while(encoded < src_length){		// while the length is not reached	

			
			nextBit = currentBit;
			if(nextByte == 4){
				if((src_length - j) > 3){
					for(int i=0; i<4; i++) first2bits[i] = (byte) src.getElem(j++);
				} else {
					int last = src_length - j - 1;
					for(int i=0; i<=last; i++) first2bits[i] = (byte) src.getElem(j++);				
				}
				currentBit = first2bits[0]; // next byte
				nextByte = 1; // reset control
			} else {
				currentBit = first2bits[nextByte++]; // next bit from current byte
			}
			
			while ((currentBit == nextBit) && (rleCount < 15) && (encoded + rleCount + 1 < src_length)) { // as long as the next bit == current bit AND max count not reached AND not at end 
				
				rleCount++; // increment count
				nextBit = currentBit; // shift bits
				if(nextByte == 4){
					if((src_length - j) > 3){
						for(int i=0; i<4; i++) first2bits[i] = (byte) src.getElem(j++);
					} else {
						int last = src_length - j - 1;
						for(int i=0; i<=last; i++) first2bits[i] = (byte) src.getElem(j++);
					}
					currentBit = first2bits[0]; // next byte			
					nextByte = 1; // reset control
				} else {
					currentBit = first2bits[nextByte++]; // next bit from current byte
				}
			}
			holder.setElem(tmp++, ((rleCount << 4) | nextBit)); // put that into the temp buffer
			encoded += rleCount + 1; // pixels of this entry
			rleCount = 0; // reset counter
		}
		
		// restore the compressed stuff to final buffer
		DataBufferInt returnValue = new DataBufferInt(tmp); // store final stuff in here
		for(j=0; j<tmp; j++){
			returnValue.setElem(j, holder.getElem(j));
		}			
		
		return returnValue;
	}
	

 	/**
 	 * Same entry format, but elements are read in pairs; at least 2 are needed. nextByte is 1 once
 	 * both values of the pair are used.
 	 */
 	public DataBufferInt rle_4_4bpp(){
		
		DataBuffer src = source.getRaster().getDataBuffer();		// get data from source
		// There is at most one entry per element, so the source size is enough.
		DataBufferInt holder = new DataBufferInt(src.getSize());	// create space for holder variables
		
		byte[] first4bits = new byte[2]; // found it important for shorthand notation
		int j=0; // counter
		int tmp = 0; // output position
		
		
		first4bits[0] = (byte) src.getElem(j++);
		first4bits[1] = (byte) src.getElem(j++);
	
		byte currentByte = first4bits[0];
		int nextByte = 0; // 1 when the next value needs a new pair to be read
		
		byte nextBit = 0; // next bit to compare
		int rleCount = 0; // rle counter
		int encoded = 0; // pixels written so far

		int src_length = src.getSize(); // length of the src buffer
		
		while(encoded < src_length){		// while the length is not reached	

			nextBit = currentByte;	// shift current bit
			if(nextByte == 1){ 
				
				if((src_length - j) > 1){
					first4bits[0] = (byte) src.getElem(j++);						
					first4bits[1] = (byte) src.getElem(j++);						
				} else if(j < src_length){
					first4bits[0] = (byte) src.getElem(j++);										
				}
				currentByte = first4bits[0]; // next byte			
				nextByte = 0; // reset control
			} else {
				currentByte = first4bits[1]; // second value of the pair
				nextByte = 1;
			}
			
			while ((currentByte == nextBit) && (rleCount < 15) && (encoded + rleCount + 1 < src_length)) { // as long as the next bit == current bit AND max count not reached AND not at end 
				
				rleCount++; // increment count
				nextBit = currentByte; // shift bits
				if(nextByte == 1){ 
					if((src_length - j) > 1){
						first4bits[0] = (byte) src.getElem(j++);	
						first4bits[1] = (byte) src.getElem(j++);
					} else if(j < src_length){
						first4bits[0] = (byte) src.getElem(j++);									
					}
					currentByte = first4bits[0]; // next byte			
					nextByte = 0; // reset control
				} else {
					currentByte = first4bits[1]; // second value of the pair
					nextByte = 1;
				}
			}

			
			holder.setElem(tmp++, ((rleCount << 4) | nextBit));	// put into the temp buffer
			encoded += rleCount + 1; // pixels of this entry
			rleCount = 0; // reset counter
		}
		
		// restore the compressed stuff to final buffer
		DataBufferInt returnValue = new DataBufferInt(tmp); // store final stuff in here
		for(j=0; j<tmp; j++){
			returnValue.setElem(j, holder.getElem(j));
		}	
		
		return returnValue;
	}
	

	/**
	 * Emits (extra repeats, value) pairs, where counts 0-255 cover 1 to 256 equal elements.
	 * Example: 300 equal values give (255, v) then (43, v), since 256 + 44 = 300. An empty buffer
	 * gives an empty result.
	 */
	public DataBufferInt rle_8_8bpp() {
		
		DataBuffer src = source.getRaster().getDataBuffer();		// get data from source
		// There are at most two entries per element, so triple size always fits.
		DataBufferInt holder = new DataBufferInt(src.getSize()*3);	// create space for holder variables
			
		byte currentBit = 0; // current bit to compare
		int j=0; 	// counter to keep track of location
		
		int rleCount = 0; // rle counter

		int src_length = src.getSize(); // length of the src buffer
		
		int tmp = 0; // holder for position shifting
		while (j < src_length){		
			// The byte cast sign-extends, so element values above 127 are stored as negative ints.
			currentBit = (byte) src.getElem(j++);				
			// look at the next byte and see if that is also the same
			while( (j < src_length) && ((byte) src.getElem(j) == currentBit) && (rleCount < 255) ){ // less than length AND next bit is currentBit AND less than 256
				rleCount++;	// increment
				j++; // move to next pixel
			}
			holder.setElem(tmp++, rleCount);	// rle count							
			holder.setElem(tmp++, currentBit);	// currentBit								
			rleCount = 0; // reset counter if carried over
		}

		DataBufferInt returnValue = new DataBufferInt(tmp); // store final stuff in here
		for(j=0; j<tmp; j++){
			returnValue.setElem(j, holder.getElem(j));
		}

		return returnValue;
	}
	
	/**
	 * <p>Run length encodes the 8bpp data in two passes.</p>
	 * 
	 * <p>
	 * The first pass groups entries behind a flag byte; a set flag bit marks a run
	 * stored as (count, value), a clear bit a single raw value.<br>
	 * The second pass regroups these into blocks preceded by a header byte: <br>
	 * RLE block: 	1xxxxxxx (where x = no. of entries in the block)<br>
	 * Raw string: 	0xxxxxxx (where x = no. of entries in the block)<br>
	 * </p>
	 */
	public DataBufferInt rle_8_8bpp_mod(){
		
		DataBuffer src = source.getRaster().getDataBuffer();		// get data from source
		DataBufferInt holder = new DataBufferInt(src.getSize()*3);	// create space for holder variables
			
		byte currentBit = 0; // current bit to compare
		int j=0; 	// counter to keep track of location
		int rleCount = 0; // rle counter
		int src_length = src.getSize(); // length of the src buffer
		// Slot 0 is reserved for the first flag byte; tmp is the next free slot.
		int tmp = 1; // holder for position shifting
		// Bits fill from the most significant end, at bit 7-flagBit, since minus binds tighter
		// than shift.
		int flagBit = 0; // current bit within the flag byte
		int flagPlace = 0; // flag byte being built
		// This is 1 for the flag slot itself, plus 1 per raw value and 2 per run, so tmp-flagsMax
		// is always the flag slot.
		int flagsMax = 1; // distance back to the flag byte
		// This is set when a short run filled the flag byte before all its copies were written;
		// the next round writes the rest without reading a new pixel.
		int inserted = 0; // values of the current pixel are still waiting to be inserted
	
		// encode
		while ((j < src_length) || (inserted == 1)){	
		
			// new pixel | count how often it repeats
			if( (rleCount == 0) && (inserted == 0) ){ 
				// rleCount counts extra repeats, capped at 255. Only rleCount > 2, that is four or
				// more equal values, becomes a run entry.
				currentBit = (byte) src.getElem(j++);								
				while( (j < src_length) && ((byte) src.getElem(j) == currentBit) && (rleCount < 255) ){ // less than length AND next bit is currentBit AND less than 256
					rleCount++;	j++;// increment
				}
			}
			
	
			// last bit of the flag byte | more than 2 in a row | haven't reached the end
			if( (flagBit == 7) && (rleCount > 2) && (j <= src_length)){						
				// This is the eighth entry of the group: the finished flag byte is written, then a
				// fresh slot is reserved.
				holder.setElem(tmp-flagsMax, (flagPlace|(1<<7-flagBit)));	// flag update at the right location
				holder.setElem(tmp++, rleCount);
				holder.setElem(tmp++, currentBit);
				rleCount = 0; 
				flagBit = 0; 
				flagPlace = 0;
				flagsMax = 1;		
				inserted = 0;
				tmp++; // keep a slot for the next flag byte
				// last bit of the flag byte | no run | haven't reached the end						
			} else if ((flagBit == 7) && (rleCount <=2) && (j <= src_length)) {	
				// The eighth entry is raw, so the flag byte is closed, the next slot reserved, and
				// the remaining copies go into the new group. Example: rleCount 2 writes one value
				// here and two below.
				holder.setElem(tmp-flagsMax, flagPlace);
				holder.setElem(tmp++, currentBit);
				tmp++;
				rleCount--;			
				flagBit = 0;
				flagPlace = 0;
				flagsMax = 1;
				while(rleCount != -1){
					holder.setElem(tmp++, currentBit); // if three in a row did not occur, insert into the next spot
					flagBit++;
					flagsMax++;
					rleCount--;
				}
				rleCount = 0; // reset
				inserted = 0; // currentBit was exhausted, get new from next
				// more than 2 in a row on next bit | haven't reached the end
			} else if ((rleCount > 2) && (j <= src_length)) {			
				// Below bit 7, flagPlace is only updated in memory; it reaches its slot when the
				// group closes.
				flagPlace |= (1<<7-flagBit);	// mark this entry as a run
				holder.setElem(tmp++, rleCount);	// insert count
				holder.setElem(tmp++, currentBit);
				rleCount = 0;
				flagBit++;
				flagsMax += 2;
				//pixel not repeated | regular insertion | haven't reached end						
			} else if ((rleCount <= 2) && (j <= src_length)){ 	
				// Copies stop at bit 7, so the last entry of a group always goes through the
				// branches above that close the flag byte.
				while((flagBit < 7) && (rleCount != -1)){	
					holder.setElem(tmp++, currentBit); // if three in a row or more did not occur, insert into the next spot
					flagBit++; // add bit
					flagsMax++;
					rleCount--;
				}	
				// A value of -1 means every copy is written.
				if(rleCount != -1){
					inserted = 1; 
				} else {
					rleCount = 0;
				}
			}
		}
		// This writes the flag of the partial last group; a reserved slot with nothing after it is
		// dropped.
		holder.setElem(tmp-flagsMax, flagPlace); // flag byte of the last group
		if(flagsMax == 1) tmp--; // the last group is empty, drop its flag byte
	
		// The second pass regroups the flag groups into blocks. A run block is 0x80|n followed by
		// n (count, value) pairs; a raw block is n followed by n values; n is at most 127. tmp
		// restarts at 1 so slot 0 holds the first header.
		DataBufferInt returnValue = new DataBufferInt(holder.getSize()); // store final stuff in here
		int k = tmp; // stand in for src_length
		tmp = 1; // reset	
		rleCount = 0;
		j = 0;
		flagBit = 0;
		// These are raw entries counted before a flag byte boundary; the next flag byte sits after
		// them, and j must step over it.
		int bitsCarried = 0; // raw entries in front of the next flag byte
		int skipNext = 0; // keep the current flag byte for the next round
		int recheckFlag = 0; // re-read the block type at the current flag bit
		// At most three raw entries are counted after runs. Up to two stay inside the run block as
		// (0, value) pairs, while three start a raw block.
		int bitsTriggered = 0; // raw entries found after the set flag bits
		int flagByte = holder.getElem(j); // current flag byte
		// The first flag bit decides whether the output opens with a run or a raw block.
		boolean flagOut = BigInteger.valueOf(flagByte).testBit(7); // is the flag?
		
		// decode into blocks with a count header
		while (j < k){		// while the length is not reached
			
			if((flagBit == 0) && (bitsTriggered == 0) && (skipNext == 0)){
				flagByte = holder.getElem(j++); // next flag byte
			} else if ((flagBit == 0) && (bitsTriggered > 0)){
				// The count crossed into the next flag group, so its flag byte lies after the raw
				// entries already counted.
				flagByte = holder.getElem(j + bitsTriggered); // flag byte lies behind the raw entries
				bitsCarried = bitsTriggered;
			} else if (skipNext == 1){
				skipNext = 0;
			}
			if(recheckFlag == 1){ // also after a new flag byte is read
				// After a full block is closed, the block type is taken again from the current
				// flag bit.
				flagOut = BigInteger.valueOf(flagByte).testBit(7-flagBit);
				recheckFlag = 0;
			}
			
			if(flagOut){
				// copy runs as (count, value) while the flag bits are set
				for(; (flagBit < 8) && BigInteger.valueOf(flagByte).testBit(7-flagBit) && (rleCount < 127) && (j < (k-1)); flagBit++, rleCount++){
					if(bitsTriggered > 0){
						while(bitsCarried != 0){
							returnValue.setElem(tmp++, 0);
							returnValue.setElem(tmp++, holder.getElem(j++));
							bitsCarried--;
							bitsTriggered--;
							rleCount++;
						}
						// This steps over the flag byte lying between the carried raw entries and
						// the later ones.
						j++; // step over the flag byte
						while(bitsTriggered != 0){
							returnValue.setElem(tmp++, 0);
							returnValue.setElem(tmp++, holder.getElem(j++));
							bitsTriggered--;
							rleCount++;
						}
					}
					returnValue.setElem(tmp++, holder.getElem(j++));
					returnValue.setElem(tmp++, holder.getElem(j++));
				}
				// count the raw entries that follow
				for(; (flagBit < 8) && !BigInteger.valueOf(flagByte).testBit(7-flagBit) && (bitsTriggered <= 2) && (rleCount + bitsTriggered < 127) && (j + bitsTriggered + ((bitsCarried != 0) ? 1 : 0) < k); bitsTriggered++, flagBit++){}
			} else {
				// copy raw values while the flag bits are clear
				for(; (flagBit < 8) && (BigInteger.valueOf(flagByte).testBit(7-flagBit) == flagOut) && (rleCount < 127) && (j <= (k-1)); flagBit++, rleCount++){
					returnValue.setElem(tmp++, holder.getElem(j++));
				}
				// Raw copying stopped on a set bit, so the header n is written at tmp-n-1, the
				// next header slot is reserved, and the mode switches to runs. At flagBit 0, the
				// flag byte just read is kept for the next round.
				if((flagBit == 0) && (rleCount < 127) && (j < (k-1))){
					returnValue.setElem(tmp-rleCount-1, rleCount);
					rleCount = 0;
					tmp++;
					flagOut = true;
					skipNext = 1;
				} else if((flagBit != 8) && (rleCount < 127) && (j < (k-1))){
					returnValue.setElem(tmp-rleCount-1, rleCount);
					rleCount = 0;
					tmp++;
					flagOut = true;
				}
			}
			
			// 127 is the largest count that fits beside the 0x80 type bit. Run headers sit 2n+1
			// slots back and raw headers n+1.
			if((rleCount == 127) && (j < k)){	// block is full, write its header
				if(flagOut){
					returnValue.setElem(tmp-2*rleCount-1, 0x80|rleCount);
					tmp++;
					rleCount = 0;
				} else {
					returnValue.setElem(tmp-rleCount-1, rleCount);
					tmp++;
					rleCount = 0;
				}
				recheckFlag = 1;
				if(flagBit == 0) skipNext = 1; // its flag byte is read already
			} else if((bitsTriggered <= 2) && ((flagBit < 8) || (rleCount + bitsTriggered > 125)) && (j < k) && (rleCount > 0) && (rleCount < 127)){
				// few raw entries, keep them inside the run block
				rleCount += bitsTriggered;
				// Carried entries lie before the flag byte and the others after it, hence the j++
				// between them.
				if(bitsCarried != 0){
					while(bitsCarried != 0){
						returnValue.setElem(tmp++, 0);
						returnValue.setElem(tmp++, holder.getElem(j++));
						bitsCarried--;
						bitsTriggered--;
					}
					j++;
					for(; bitsTriggered != 0; bitsTriggered--){
						returnValue.setElem(tmp++, 0);
						returnValue.setElem(tmp++, holder.getElem(j++));
					}
				} else {
					for(int i=0; i<bitsTriggered; i++){
						returnValue.setElem(tmp++, 0);
						returnValue.setElem(tmp++, holder.getElem(j++));
					}
				}
				bitsTriggered = 0;
			} else if((bitsTriggered <= 2) && (flagBit < 8) && (bitsTriggered+rleCount > 127) && (j < (k-1))){
				// raw entries overflow the run block
				if(bitsCarried != 0){
					// This fills the run block up to 127 entries, then opens a new one for the
					// remaining raw entries.
					for(; (bitsCarried != 0) || (rleCount != 127); rleCount++){
						returnValue.setElem(tmp++, 0);
						returnValue.setElem(tmp++, holder.getElem(j++));
						bitsCarried--;
						bitsTriggered--;
					}
					if(rleCount == 127){
						returnValue.setElem(tmp-2*rleCount-1, 0x80|rleCount);
						tmp++;
						rleCount = 0;
						while(bitsCarried != 0){
							returnValue.setElem(tmp++, 0);
							returnValue.setElem(tmp++, holder.getElem(j++));
							bitsCarried--;
							bitsTriggered--;
							rleCount++;
						}
						j++;
						while(bitsTriggered != 0){
							returnValue.setElem(tmp++, 0);
							returnValue.setElem(tmp++, holder.getElem(j++));
							bitsTriggered--;
							rleCount++;
						}
					} else if(bitsCarried == 0){
						j++;
						for(; rleCount != 127; rleCount++){
							returnValue.setElem(tmp++, 0);
							returnValue.setElem(tmp++, holder.getElem(j++));
							bitsTriggered--;
						}
						returnValue.setElem(tmp-2*rleCount-1, 0x80|rleCount);
						tmp++;
						rleCount = 0;
						while(bitsTriggered != 0){
							returnValue.setElem(tmp++, 0);
							returnValue.setElem(tmp++, holder.getElem(j++));
							bitsTriggered--;
							rleCount++;
						}
					}
				} else {
					for(; rleCount != 127; rleCount++){
						returnValue.setElem(tmp++, 0);
						returnValue.setElem(tmp++, holder.getElem(j++));
						bitsTriggered--;
					}
					returnValue.setElem(tmp-2*rleCount-1, 0x80|rleCount);
					tmp++;
					rleCount = 0;
					while(bitsTriggered != 0){
						returnValue.setElem(tmp++, 0);
						returnValue.setElem(tmp++, holder.getElem(j++));
						bitsTriggered--;
						rleCount++;
					}
				}
			} else if((bitsTriggered > 2) && (j < (k-1))){
				// enough raw entries for their own block, close the run block
				returnValue.setElem(tmp-2*rleCount-1, 0x80|rleCount);
				tmp++;
				if(bitsCarried != 0){
					while(bitsCarried != 0){
						returnValue.setElem(tmp++, holder.getElem(j++));
						bitsCarried--;
						bitsTriggered--;
					}
					j++;
				}
				for(; bitsTriggered != 0; bitsTriggered--){
					returnValue.setElem(tmp++, holder.getElem(j++));
				}
				// The count stops at three, so exactly three raw values were copied; they open the
				// raw block.
				rleCount = 3;
				flagOut = false;
			}
			if(flagBit == 8){ // reset flags
				flagBit = 0;
			}
		}
		
		// header for the last block
		if(rleCount != 0){
			// The last block still needs its header; its slot was reserved when the block began.
			if(flagOut){
				returnValue.setElem(tmp-2*rleCount-1, 0x80|rleCount);
			} else {
				returnValue.setElem(tmp-rleCount-1, rleCount);
			}
		}
		
		// returnValue was sized like the holder, at three times the source, so this trims it to
		// tmp.
		DataBufferInt trimmed = new DataBufferInt(tmp); // store final stuff in here
		for(int i=0; i<tmp; i++){
			trimmed.setElem(i, returnValue.getElem(i));
		}
		
		return trimmed;
	}
}
