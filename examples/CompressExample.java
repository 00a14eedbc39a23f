/*
 * Builds a one-row indexed image from the palette indices given after the first argument, then
 * calls the Compression method named by that first argument through reflection. It prints each
 * element of the returned buffer as a two-digit hex byte, separated by commas.
 */
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;

import com.ti.msp430.imagereformer.Compression;

/**
 * Encodes palette indices given on the command line, e.g.
 * java -cp target/classes examples/CompressExample.java rle_4_1bpp 0 0 0 1 1 0 0 0 1 1 1 1 0 0 0 0
 */
public class CompressExample {

	public static void main(String[] args) throws Exception {
		String call = args[0];
		// For "rle_4_2bpp", substring(6, 7) is "2", so bits is 2; every other method name gets 8
		// bits.
		int bits = call.startsWith("rle_4_") ? Integer.parseInt(call.substring(6, 7)) : 8; // 1, 2, 4 or 8 bits a pixel
		int colours = 1 << bits;
		// The palette is all black, so only the indices matter.
		IndexColorModel palette = new IndexColorModel(bits, colours, new byte[colours], new byte[colours], new byte[colours]);
		BufferedImage image = new BufferedImage(args.length - 1, 1, BufferedImage.TYPE_BYTE_INDEXED, palette);
		for(int i=1; i<args.length; i++){
			image.getRaster().setSample(i-1, 0, 0, Integer.parseInt(args[i])); // palette index
		}

		// getMethod needs a public method of that exact name taking no arguments; the result must
		// be a DataBufferInt or the cast throws.
		DataBufferInt out = (DataBufferInt) Compression.class.getMethod(call).invoke(new Compression(image));
		StringBuilder line = new StringBuilder();
		for(int i=0; i<out.getSize(); i++){
			line.append(i == 0 ? "" : ", ").append(String.format("0x%02x", out.getElem(i) & 0xff));
		}
		System.out.println(line);
	}
}
