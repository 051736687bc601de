/*
 * Checks a biome map image pixel by pixel and writes a copy in which every color outside a fixed
 * set of five ARGB values is replaced by a chosen default biome color. main first reads the
 * arguments as flag/value pairs into a list. It then applies them in order to set file names and
 * colors, and prints a usage text and stops if any step set the error flag. The input comes
 * through loadImage as TYPE_INT_ARGB so that toPixels can expose its backing int array, and the
 * output image is filled through its own array and saved as PNG. Both file names are resolved
 * against the working folder.
 */
package tools;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * The five constants are compared with whole ARGB ints, so a pixel matches only if alpha and all
 * three color channels are equal.
 */
public class BiomeFixer {

	// valid biome colors (ARGB)
	static final int BIOME_FOREST=-16760832;
	static final int BIOME_SNOW=-1;
	static final int BIOME_DESERT=-7049;
	static final int BIOME_WATER=-22528;
	static final int BIOME_BLANK=-4587265;

	/**
	 * Holds one flag and its value, both already trimmed, until all arguments have been checked.
	 */
	static class Option {
		String name, value;

		Option(String name,String value){
			this.name=name;this.value=value;	
		}
	}
	
	public static void main(String[] args) {
		// Any parsing or validation error sets this; when true, main prints the usage text and
		// returns before touching any file.
		boolean pTrouble=false;
		String fName="biomes.png";
		
		String bFixedName="biomes_fixed.png";
		
		int borderwidth;
		int bDither;
		int bDitherWide;
		int borderbiome;
		int defaultbiome=BIOME_FOREST;

		System.out.println("BiomeFixer (by Quillon)");
		
		Vector<Option> pOptions=new Vector<Option>();
		
		// Arguments are consumed two at a time, flag then value, so "-in a.png -biome W" yields
		// two options; an odd count ends with the missing-parameter warning.
		for(int p=0;p<args.length;p+=2) {
			// check command
			if(args[p].trim().startsWith("help")) {	pTrouble=true;	break;}
			// A token that does not start with "-" is reported but still paired and stored, so
			// parsing continues and can report further errors.
			if(!args[p].trim().startsWith("-")) {
				System.out.println("Error, command "+args[p]+" not valid");
				pTrouble=true;
			}
			// check if no parm missing
			if(	( p+1>=args.length ) || 
				( args[p+1].trim().length()==0  ) ) {
					// Breaking here drops the last flag entirely; it is never added to the list.
					System.out.println("warning last command misses parameter");
					pTrouble=true;
					break;
			}
			
			String option=args[p].trim();
			// Surrounding double quotes are stripped only when the value is longer than two
			// characters, so a quoted "my biomes.png" becomes my biomes.png.
			String parm=args[p+1].trim();
			
			// parm cleanup
			if ( parm.length()>2 && parm.startsWith("\"") && parm.endsWith("\"") )
				parm=parm.substring(1,parm.length()-1);
			
			if( (option.length()<=0) || (parm.length()<=0)  ) {
				System.out.println("error in parameter format");
				pTrouble=true;	
			}
			pOptions.add(new Option(option,parm));
		}
		
		// process
		Enumeration<Option> options = pOptions.elements() ; // Returns an enumeration over the elements of this vector.
		// Options are applied in command-line order, so a repeated flag such as two -out values
		// leaves the last one in effect.
		while( options.hasMoreElements() ) {
			Option option=options.nextElement();
			
			if(option.name.equalsIgnoreCase("-out")) {
				System.out.println("set output filename to "+option.value);
				bFixedName=option.value;
				// Names shorter than five characters are rejected: "a.png" passes, "a.pn" does
				// not.
				if(bFixedName.length()<5) {System.out.println("malformed output file-name"); pTrouble=true;}					
			}
			if(option.name.equalsIgnoreCase("-in")) {
				System.out.println("set in filename to "+option.value);
				fName=option.value;
				if(fName.length()<5) {System.out.println("malformed input file-name"); pTrouble=true;}					
			}	
		
			if(option.name.equalsIgnoreCase("-biome")) {
				System.out.println("set default biome to "+option.value);
				// Letters are matched case-insensitively; any other value sets the error flag and
				// keeps the previous default.
				if(option.value.equalsIgnoreCase("F"))
					defaultbiome=BIOME_FOREST;
				else if(option.value.equalsIgnoreCase("S"))
					defaultbiome=BIOME_SNOW;
				else if(option.value.equalsIgnoreCase("D"))
					defaultbiome=BIOME_DESERT;	
				else if(option.value.equalsIgnoreCase("W"))
					defaultbiome=BIOME_WATER;	
				else if(option.value.equalsIgnoreCase("B"))
					defaultbiome=BIOME_BLANK;					
				else {
					System.out.println("Error, default biome parameter not one of F,S,D,W or B !");
					pTrouble=true;					
				}
			}	
			if(option.name.equalsIgnoreCase("-border")) {
				try {
					// A non-numeric value throws NumberFormatException, which is caught and only
					// sets the error flag.
					borderwidth=Integer.parseInt(option.value);
					System.out.println("set border width to "+borderwidth);
				}catch(NumberFormatException nfe) {
					System.out.println("Error, border parameter not an integer, using default");
					pTrouble=true;									
				}
			}				
			if(option.name.equalsIgnoreCase("-border_dither")) {
				try {
					bDither=Integer.parseInt(option.value);
					System.out.println("set border dithering to "+bDither);
				}catch(NumberFormatException nfe) {
					System.out.println("Error, border parameter not an integer, using default");
					pTrouble=true;									
				}
			}
			if(option.name.equalsIgnoreCase("-border_dither_wide")) {
				try {
					bDitherWide=Integer.parseInt(option.value);
					System.out.println("set border dithering to "+bDitherWide);
				}catch(NumberFormatException nfe) {
					System.out.println("Error, border parameter not an integer, using default");
					pTrouble=true;									
				}
			}	
			if(option.name.equalsIgnoreCase("-border_biome")) {
				System.out.println("set border biome to "+option.value);
				if(option.value.equalsIgnoreCase("F"))
					borderbiome=BIOME_FOREST;
				else if(option.value.equalsIgnoreCase("S"))
					borderbiome=BIOME_SNOW;
				else if(option.value.equalsIgnoreCase("D"))
					borderbiome=BIOME_DESERT;	
				else if(option.value.equalsIgnoreCase("W"))
					borderbiome=BIOME_WATER;	
				else if(option.value.equalsIgnoreCase("B"))
					borderbiome=BIOME_BLANK;
				else {
					System.out.println("Error, border biome parameter not one of F,S,D,W or B !");
					pTrouble=true;					
				}
			}							
		}
		
		// The usage text shows the file names as they stand after the options were applied, which
		// may differ from the built-in defaults.
		if (pTrouble){
			System.out.println("");
			System.out.println("commands and parameters");
			System.out.println("-in [filename] , file read in, such as mybiomes.png or \"my biomes.png\"");
			System.out.println("-out [filename] , file saved to, such as biomes_fixed.png or \"my biome fixed.png\"");
			System.out.println("-biome [F,S,D,W,B] such as W , set default biome for wrong pixels");			
			System.out.println("");	
			System.out.println("example parameters:");		
			System.out.println("-in biomes.png -out biomes.png");
			System.out.println("-in biomesEdit.png -out biomesFixed.png");
			System.out.println("-in biomes.png -out biomesF.png -biome D");			
			System.out.println("(with no parameters it will by default load "+fName+" and save to "+bFixedName+")");				
			return;
		}
	

		System.out.println("load image");
										// load image
		String folder=System.getProperty("user.dir" )+"/";
		BufferedImage biome=null;
		// loadImage returns null both when reading fails and when no image reader accepts the
		// file, so one message covers both cases.
		if(null==(biome=loadImage(folder+fName,BufferedImage.TYPE_INT_ARGB))) {
			System.out.println("---------------");
			System.out.println("cannot load image "+fName+" , check if its in the same folder as the jar, and try again");	
			System.out.println("---------------");
			System.out.println("your current working folder is "+folder);			
			return;
		}
		
		int w=biome.getWidth();
		int h=biome.getHeight();
		// A non-square image only triggers a warning; the loop below handles any width and height.
		if( biome.getWidth()!=biome.getHeight() ) { // check biome size
			System.out.println("WARNING, biome not even sized, "+biome.getWidth()+" / "+biome.getHeight());
		}		
		
		// Because loadImage returns TYPE_INT_ARGB, the raster's buffer is a DataBufferInt and the
		// cast in toPixels holds.
		int pixels[] =toPixels(biome);	// get pixels
		
	
		// generate new map
		System.out.println("gen output");
		// The output has the input's width and height.
		BufferedImage biomeFixed= new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		// pixelsFixed is the output image's own backing array, so writing into it changes
		// biomeFixed directly, with no setRGB call.
		int pixelsFixed[] =toPixels(biomeFixed);
		
		int pixelsWrong=0; // count wrong pixels
		for (int y=0;y<h;y++)
			for (int x=0;x<w;x++) {
				// Pixels are stored row-major: pixel (x, y) sits at x + y*w, so (3, 2) in a
				// 100-wide image is index 203.
				int pCol=pixels[x+y*w];	// get source pixel
				// Every pixel is copied first and only overwritten below when its color is not one
				// of the five constants.
				pixelsFixed[x+y*w]=pCol;

				// test to check if correct pixel color, store fixed pixel
				if(
					pCol==BIOME_FOREST || pCol==BIOME_DESERT ||	pCol==BIOME_SNOW || pCol==BIOME_BLANK || pCol==BIOME_WATER
				)
					{}
				else{ 
					pixelsFixed[x+y*w]=defaultbiome;
					pixelsWrong++; // count wrong pixels
				}
			}	
		// Starting the expression with 100.0f makes it float arithmetic, so fractions of a percent
		// are kept rather than truncated.
		if(pixelsWrong>0) {
			// Example: w=h=100 with 250 wrong pixels prints 2.5 %.
			System.out.println(
				(100.0f*pixelsWrong/(w*h) )+" % ("+pixelsWrong+ " pixels) wrong biome color pixels, replaced with default biome"
			);
		}else
			System.out.println(fName+" file correct, no wrong colors");
		
		
		// save to png
		String imgFile=folder+bFixedName;

		try {
			// A write failure is only printed as a stack trace; the run still prints DONE
			// afterward.
			ImageIO.write(biomeFixed, "png", new File(imgFile) );	
			System.out.println("image saved: "+imgFile);
		} catch (IOException e) {	e.printStackTrace();		}
		
		System.out.println("---------------");	
		System.out.println("DONE");
	}
	
	
	// Get all the pixels from a BufferedImage.
	private static int[] toPixels(BufferedImage pImage) {
		// Returns the raster's live backing array, not a copy; the cast succeeds only for images
		// stored as ints, such as TYPE_INT_ARGB.
		return ((DataBufferInt) pImage.getRaster().getDataBuffer()).getData();
	}
	
	/**
	 * Loads an image from a file, converting it to the requested type if needed.
	 * 
	 * @param pPATH image path
	 * @param pFORMAT target image type
	 * @return image as buffered image, or null if it could not be read
	 */
	private static BufferedImage loadImage(String pPATH,int pFORMAT) {
		try {
			// ImageIO.read returns null rather than throwing when no registered reader recognises
			// the file format.
			BufferedImage img=ImageIO.read(new File(pPATH));
			if(img==null) {
				System.out.println(pPATH+" : Image could not be read ");
				return null;
			}
			// When the decoded type differs, the picture is drawn onto a fresh image of the
			// requested type, which converts every pixel to that layout.
			if(img.getType()!=pFORMAT)  {
				
				BufferedImage out=new BufferedImage( img.getWidth(),img.getHeight(), pFORMAT );
				String message=pPATH+" not ";
				// The switch only names the target type in the log message and has no effect on
				// the conversion.
				switch(pFORMAT) {
					case BufferedImage.TYPE_3BYTE_BGR:  message+="TYPE_3BYTE_BGR"; break;
					case BufferedImage.TYPE_4BYTE_ABGR:  message+="TYPE_4BYTE_ABGR"; break;
					case BufferedImage.TYPE_INT_RGB:  message+="TYPE_INT_RGB"; break;
					case BufferedImage.TYPE_INT_ARGB:  message+="TYPE_INT_ARGB"; break;
					default:  message+="Unknown Type !!"+pFORMAT; break;
				}
				message+=", copy type "+img.getType() +" -> "+pFORMAT;
				System.out.println(message);
				Graphics g=out.getGraphics();
				g.drawImage(img, 0, 0, null);
				// Disposing releases the graphics context once drawing is done; out keeps the
				// drawn pixels.
				g.dispose();
			
				return out;
				
			}	
			else return img;
		} catch (IOException e) {
			// Read errors are logged here and fall through to the final return null, so callers
			// get the same null as for an unrecognised format.
			System.out.println(pPATH+" : Image could not be read "+e.getMessage());
		}	
		return null;
	}

}
