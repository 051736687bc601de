/*
 * Tests BiomeFixer end to end by pointing the user.dir property at a temporary folder, writing
 * small PNG maps there, running main with arguments while capturing standard output, and checking
 * the printed report and the pixels of the saved image. setUp and tearDown save and restore
 * user.dir and System.out so each test starts from the same state. With no arguments the tool
 * reads biomes.png and writes biomes_fixed.png.
 */
package tools;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class BiomeFixerTest {

	/**
	 * Opaque color that the tests expect to be reported as wrong and replaced.
	 */
	static final int WRONG=0xFF010203;

	@TempDir Path dir;
	String userDir;
	PrintStream stdout;

	@BeforeEach
	void setUp() {
		userDir=System.getProperty("user.dir");
		stdout=System.out;
		// Relative file names given to BiomeFixer then resolve inside the temporary folder, where
		// the helpers below read and write.
		System.setProperty("user.dir",dir.toString());
	}

	@AfterEach
	void tearDown() {
		System.setProperty("user.dir",userDir);
		System.setOut(stdout);
	}

	String run(String... args) {
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		// Autoflush is on so all printed text is in the buffer before it is returned.
		System.setOut(new PrintStream(out,true));
		try {
			BiomeFixer.main(args);
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}

	void write(String name,int type,int w,int h,int... argb) throws Exception {
		BufferedImage img=new BufferedImage(w,h,type);
		// Pixels fill row by row with scan width w, so argb needs w*h values; for 2x2 the order is
		// top-left, top-right, bottom-left, bottom-right.
		img.setRGB(0,0,w,h,argb,0,w);
		ImageIO.write(img,"png",dir.resolve(name).toFile());
	}

	BufferedImage read(String name) throws Exception {
		return ImageIO.read(dir.resolve(name).toFile());
	}

	int[] pixels(BufferedImage img) {
		return img.getRGB(0,0,img.getWidth(),img.getHeight(),null,0,img.getWidth());
	}

	@Test
	void wrongPixelsGetTheDefaultBiome() throws Exception {
		// the half transparent water pixel differs only in alpha and counts as wrong
		write("biomes.png",BufferedImage.TYPE_INT_ARGB,2,2,
			BiomeFixer.BIOME_FOREST,WRONG,BiomeFixer.BIOME_SNOW,0x7FFFA800);

		String out=run();
		// WRONG and the half transparent pixel are two of four pixels, so 2/4 gives 50.0 %.
		assertTrue(out.contains("50.0 % (2 pixels) wrong biome color pixels"),out);
		assertArrayEquals(new int[] {BiomeFixer.BIOME_FOREST,BiomeFixer.BIOME_FOREST,BiomeFixer.BIOME_SNOW,BiomeFixer.BIOME_FOREST},
			pixels(read("biomes_fixed.png")));

		out=run("-in","biomes.png","-out","water.png","-biome","W");
		assertTrue(out.contains("50.0 % (2 pixels)"),out);
		assertArrayEquals(new int[] {BiomeFixer.BIOME_FOREST,BiomeFixer.BIOME_WATER,BiomeFixer.BIOME_SNOW,BiomeFixer.BIOME_WATER},
			pixels(read("water.png")));
	}

	@Test
	void correctRgbMapIsSavedUnchanged() throws Exception {
		int[] map= {BiomeFixer.BIOME_SNOW,BiomeFixer.BIOME_DESERT,BiomeFixer.BIOME_WATER,BiomeFixer.BIOME_BLANK};
		// The map has no alpha channel and is expected back pixel for pixel.
		write("biomes.png",BufferedImage.TYPE_INT_RGB,2,2,map);

		assertTrue(run().contains("biomes.png file correct, no wrong colors"));
		assertArrayEquals(map,pixels(read("biomes_fixed.png")));
	}

	@Test
	void usageErrorsStopBeforeAnyFileIsRead() throws Exception {
		write("biomes.png",BufferedImage.TYPE_INT_ARGB,1,1,WRONG);
		String[][] cases= {
			{"help"},
			{"in","biomes.png"},
			{"-biome","W","-out"},
			{"-biome","X"},
			{"-border","wide"},
			{"-out","a.pn"},
		};
		for(String[] args:cases) {
			String out=run(args);
			assertTrue(out.contains("commands and parameters"),String.join(" ",args));
			assertFalse(out.contains("load image"),String.join(" ",args));
		}
		// Only the input file remains, so no case wrote an output image.
		assertArrayEquals(new String[] {"biomes.png"},dir.toFile().list());
	}

	@Test
	void missingInputNamesTheWorkingFolder() {
		String out=run("-in","none.png");
		assertTrue(out.contains("cannot load image none.png"),out);
		assertTrue(out.contains("your current working folder is "+dir+"/"),out);
		assertEquals(0,dir.toFile().list().length);
	}

	@Test
	void quotedFileNamesAreReadWithoutQuotes() throws Exception {
		write("my map.png",BufferedImage.TYPE_INT_ARGB,1,1,WRONG);

		run("-in","\"my map.png\"","-out","\"my fixed.png\"");
		assertArrayEquals(new int[] {BiomeFixer.BIOME_FOREST},pixels(read("my fixed.png")));
	}

	@Test
	void nonSquareMapIsCheckedAndSavedWhole() throws Exception {
		int f=BiomeFixer.BIOME_FOREST;
		for(int[] size:new int[][] {{4,2},{2,4}}) {
			write("biomes.png",BufferedImage.TYPE_INT_ARGB,size[0],size[1],f,f,f,f,f,f,f,WRONG);

			// One wrong pixel of eight is 12.5 %; the 4x2 and 2x4 sizes show that width and height
			// are not swapped.
			assertTrue(run().contains("12.5 % (1 pixels)"));
			BufferedImage fixed=read("biomes_fixed.png");
			assertEquals(size[0],fixed.getWidth());
			assertEquals(size[1],fixed.getHeight());
			assertArrayEquals(new int[] {f,f,f,f,f,f,f,f},pixels(fixed));
		}
	}
}
