/*
 * Tests the Compression encoders on one-row indexed images. Some tests compare exact output bytes.
 * Others decode the output with local decoders and check that the original pixels come back. The
 * RLE4 decoder reads one byte per run. The block decoder reads headers whose top bit picks (length
 * - 1, index) pairs or raw indices, and whose low seven bits give the entry count.
 */
package com.ti.msp430.imagereformer;

import static org.junit.Assert.assertArrayEquals;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.util.Arrays;

import org.junit.Test;

public class CompressionTest {

	/** A one-row image with an IndexColorModel of the given bits, holding these palette indices. */
	private static Compression compression(int bits, int... pixels){
		int colours = 1 << bits;
		IndexColorModel palette = new IndexColorModel(bits, colours, new byte[colours], new byte[colours], new byte[colours]);
		BufferedImage image = new BufferedImage(pixels.length, 1, BufferedImage.TYPE_BYTE_INDEXED, palette);
		// setPixels writes the indices straight into the raster; the all-zero palette colours play
		// no part.
		image.getRaster().setPixels(0, 0, pixels.length, 1, pixels);
		return new Compression(image);
	}

	private static int[] bytes(DataBufferInt out){
		int[] b = new int[out.getSize()];
		// Elements are ints, so only the low byte is kept to compare as byte values.
		for(int i=0; i<b.length; i++) b[i] = out.getElem(i) & 0xff;
		return b;
	}

	/** RLE4: high nibble run length - 1, low nibble index. */
	private static int[] decodeRle4(int[] b){
		int[] pixels = new int[0];
		for(int e : b){
			int n = pixels.length;
			// e >> 4 is run length - 1, so 0x31 adds four pixels of index 1.
			pixels = Arrays.copyOf(pixels, n + (e >> 4) + 1);
			Arrays.fill(pixels, n, pixels.length, e & 0xf);
		}
		return pixels;
	}

	/** Blocks: 1xxxxxxx and x (run length - 1, index) pairs, or 0xxxxxxx and x raw indices. */
	private static int[] decodeBlocks(int[] b){
		int[] pixels = new int[0];
		for(int i=0; i<b.length; ){
			int header = b[i++];
			for(int e=0; e<(header & 0x7f); e++){
				// With the top bit set, 0x81, 0x0f, 0x05 reads one pair: a count of 0x0f + 1 = 16,
				// then index 5.
				int count = (header & 0x80) != 0 ? b[i++] + 1 : 1;
				int n = pixels.length;
				pixels = Arrays.copyOf(pixels, n + count);
				Arrays.fill(pixels, n, pixels.length, b[i++]);
			}
		}
		return pixels;
	}

	private static int[] repeat(int count, int index){
		int[] pixels = new int[count];
		Arrays.fill(pixels, index);
		return pixels;
	}

	@Test
	public void rle4At1bpp(){
		// 0,0,0 gives 0x20; 1,1 gives 0x11; 0,0,0 gives 0x20; four 1s give 0x31; four 0s give
		// 0x30.
		assertArrayEquals(new int[]{0x20, 0x11, 0x20, 0x31, 0x30},
				bytes(compression(1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0).rle_4_1bpp()));
	}

	@Test
	public void rle4At2bpp(){
		assertArrayEquals(new int[]{0x10, 0x13, 0x22, 0x21, 0x10, 0x03},
				bytes(compression(2, 0, 0, 3, 3, 2, 2, 2, 1, 1, 1, 0, 0, 3).rle_4_2bpp()));
	}

	@Test
	public void rle4At4bpp(){
		assertArrayEquals(new int[]{0x25, 0x27, 0x19, 0x01, 0x02, 0x13, 0x0f},
				bytes(compression(4, 5, 5, 5, 7, 7, 7, 9, 9, 1, 2, 3, 3, 15).rle_4_4bpp()));
	}

	@Test
	public void rle8(){
		// Each pair is (run length - 1, index): three 10s give 0x02, 0x0a, and a single 20 gives
		// 0x00, 0x14.
		assertArrayEquals(new int[]{0x02, 0x0a, 0x00, 0x14, 0x02, 0x1e, 0x00, 0x28},
				bytes(compression(8, 10, 10, 10, 20, 30, 30, 30, 40).rle_8_8bpp()));
		assertArrayEquals(new int[]{0x00, 0x07}, bytes(compression(8, 7).rle_8_8bpp()));
	}

	@Test
	public void longRunsSplitIntoFullEntries(){
		int[] pixels = new int[23];
		Arrays.fill(pixels, 0, 20, 1); // 20 of index 1, then 3 of index 0
		// Sixteen is the most one nibble holds, so 20 ones become 0xf1 (16) plus 0x31 (4), then
		// 0x20 for the three zeros.
		assertArrayEquals(new int[]{0xf1, 0x31, 0x20}, bytes(compression(1, pixels).rle_4_1bpp()));
		// 300 of index 200 (0xc8) become 0xff for 256, then 0x2b for the remaining 44.
		assertArrayEquals(new int[]{0xff, 0xc8, 0x2b, 0xc8}, bytes(compression(8, repeat(300, 200)).rle_8_8bpp()));
	}

	@Test
	public void lastPartialGroupIsKept(){
		for(int length : new int[]{11, 12}){ // neither a whole number of 8 pixels; 12 ends a 4bpp pair
			int[] pixels = new int[length];
			for(int i=0; i<length; i++) pixels[i] = (i / 3) % 2; // runs of three
			pixels[length-1] = 1 - pixels[length-2]; // a last pixel of its own
			assertArrayEquals(pixels, decodeRle4(bytes(compression(1, pixels).rle_4_1bpp())));
			assertArrayEquals(pixels, decodeRle4(bytes(compression(2, pixels).rle_4_2bpp())));
			assertArrayEquals(pixels, decodeRle4(bytes(compression(4, pixels).rle_4_4bpp())));
		}
	}

	@Test
	public void rle8Mod(){
		// The header 0x08 has its top bit clear, so the runs of three are kept as eight raw
		// indices.
		assertArrayEquals(new int[]{0x08, 0x0a, 0x0a, 0x0a, 0x14, 0x1e, 0x1e, 0x1e, 0x28},
				bytes(compression(8, 10, 10, 10, 20, 30, 30, 30, 40).rle_8_8bpp_mod()));
	}

	@Test
	public void rle8ModBlocks(){
		assertArrayEquals(new int[]{0x81, 0x0f, 0x05}, bytes(compression(8, repeat(16, 5)).rle_8_8bpp_mod())); // a run block
		assertArrayEquals(new int[]{0x81, 0x07, 0x07, 0x08, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08}, // a raw block, last entry kept
				bytes(compression(8, 7, 7, 7, 7, 7, 7, 7, 7, 1, 2, 3, 4, 5, 6, 7, 8).rle_8_8bpp_mod()));
		// The four pairs decode to 5 of 9, 1 of 1, 1 of 2 and 4 of 9.
		assertArrayEquals(new int[]{0x84, 0x04, 0x09, 0x00, 0x01, 0x00, 0x02, 0x03, 0x09}, // raw entries folded into the run block
				bytes(compression(8, 9, 9, 9, 9, 9, 1, 2, 9, 9, 9, 9).rle_8_8bpp_mod()));
		// Here the three distinct indices stay a raw block of count 3 between two one-pair run
		// blocks.
		assertArrayEquals(new int[]{0x81, 0x04, 0x09, 0x03, 0x01, 0x02, 0x03, 0x81, 0x03, 0x09}, // a raw block between runs
				bytes(compression(8, 9, 9, 9, 9, 9, 1, 2, 3, 9, 9, 9, 9).rle_8_8bpp_mod()));
	}

	/**
	 * The timeout turns an encoder that never ends into a failure after ten seconds.
	 */
	@Test(timeout = 10000)
	public void rle8ModBlocksHoldAtMost127Entries(){
		int[] distinct = new int[300]; // no two neighbours alike
		int[] runs = new int[800]; // 200 runs of 4, alternating
		// 1 + 504 + 2 + 4 = 511 pixels.
		int[] foldAtLimit = new int[1 + 126*4 + 2 + 4]; // a raw, 126 runs, two raws, a run
		for(int i=0; i<runs.length; i++) runs[i] = (i / 4) % 2;
		for(int i=0; i<distinct.length; i++) distinct[i] = i % 256;
		// Pixel 0 is 2; pixels 1 to 504 alternate 0 and 1 in fours; pixels 505 and 506 are 3 and
		// 4; the rest are 5.
		for(int i=0; i<foldAtLimit.length; i++) foldAtLimit[i] = (i == 0) ? 2 : (i < 505) ? ((i - 1) / 4) % 2 : (i < 507) ? i - 502 : 5;
		// The header keeps only seven bits of count, so 128 distinct indices round-trip only if
		// they are split over more than one block.
		for(int[] pixels : new int[][]{distinct, Arrays.copyOf(distinct, 128), runs, foldAtLimit}){
			assertArrayEquals(pixels, decodeBlocks(bytes(compression(8, pixels).rle_8_8bpp_mod())));
		}
	}
}
