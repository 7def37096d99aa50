import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * This class includes effects ("filters"), some of which can be tuned.
 * A filter definition looks like this: a name followed by a semicolon followed by filter settings.
 * Filter settings are separated by a semicolon.<br>
 * Each such filter setting starts with a key which corresponds to the MODE_* definitions. This
 * is followed by one or more ":" settings (e.g. R:G:B), separated by a colon.<br>
 * The settings for this key corresponds to those that can be passed along when calling the function
 * for applying that key.
 *
 */
public class ImageFilters {

	static int MODE_NONE = 0; // nothing
	static int MODE_HSL = 1; // HSL adjustment: alpha, saturation, luma, contrast, hue
	static int MODE_LOCAL_CONTRAST = 2; // local contrast: bigRadius, smallRadius, high, low
	static int MODE_CONTRAST_POSTERIZE = 3; // local contrast, then posterize
	static int MODE_QUANTIZE = 4; // quantize levels
	static String currentName="";

	public static String[] filterDefs =  {
			LocaleStrings.getString(132)+";"
	};



	/**
	 * Find the filter definition in the table of filter definitions.
	 * If there is no exact match, the settings part (from the first semicolon on) is compared.
	 * @param name the filter definition to look for
	 * @return the index of the filter, or 0 if not found
	 */
	public static int findFilterIndex(String name)
	{
		// An exact match wins; otherwise two definitions match when the settings after the first
		// semicolon are equal, so a renamed copy of a definition still finds its slot. A name
		// without a semicolon makes substring(-1) throw.
		int index = -1;
		for (int n=0; n<filterDefs.length; n++)
		{
			if (filterDefs[n].equals(name))
			{
				index = n;
				break;
			}
		}
		if (index==-1)
		{
			for (int n=0; n<filterDefs.length; n++)
			{
				if (filterDefs[n].substring(filterDefs[n].indexOf(";"))
						.equals(name.substring(name.indexOf(";"))))
				{
					return n;
				}
			}
		}
		// Index 0, the definition with no settings, is the fallback when nothing matches.
		if (index==-1) return 0;
		else return index;

	}

	/**
	 * The filter definition looks like "filtername;1:127:127:137:147:127;",
	 * where each block starts with a mode ID followed by its colon-separated parameters.
	 * @param index the index of the filter in the table
	 * @return the name of the filter, up to the first semicolon
	 */
	public static String getFilterName(int index)
	{
		// A negative index is not checked and throws; an index past the end gives "".
		if (index<filterDefs.length)
		{
			return filterDefs[index].substring(0, filterDefs[index].indexOf(';'));
		}
		return "";
	}
	
	
	/**
	 * Apply the filter specified at the index in the definitions table
	 * @param index the index of the filter to be applied
	 * @param image the image to be filtered
	 * @param logging unused
	 * @param showProgress show the progress while filtering
	 * @return the filtered image
	 */
	public static Image applyFilterAt(int index, Image image,boolean logging, boolean showProgress)
	{
		return applyFilterChain(filterDefs[index], image, logging, showProgress);
	}

	/**
	 * Apply the filters specified in the filter definition (string)
	 * The filter definition looks like "filtername;1:127:127:137:147:127;",
	 * where each block starts with a mode ID followed by its colon-separated parameters.
	 * @param definition the definition of the filter to be applied
	 * @param image the image to be filtered
	 * @param logging unused
	 * @param showProgress show the progress while filtering
	 * @return the filtered image
	 * 
	 */
	public static synchronized Image applyFilterChain(String definition, Image image, boolean logging,boolean showProgress)
	{
		if (definition==null) return null;
		acquireLock();
		try
		{
			if (AppController.scratchBuffer==null)
			{
				AppController.scratchBuffer=new int[image.getWidth()*image.getHeight()];
			}
			else
			{
				if (AppController.scratchBuffer.length!=image.getWidth()*image.getHeight())
				{
					AppController.scratchBuffer=new int[image.getWidth()*image.getHeight()];
				}
			}
			if (AppController.pixelBuffer==null)
			{
				AppController.pixelBuffer=new int[image.getWidth()*image.getHeight()];
			}
			else
			{
				if (AppController.pixelBuffer.length!=image.getWidth()*image.getHeight())
				{
					AppController.pixelBuffer=new int[image.getWidth()*image.getHeight()];
				}
			}
		
			// One argument block is counted per semicolon that is not the final character, so
			// "name;1:2;4:4;" gives 2 blocks; the semicolon after the name counts only when more text
			// follows it.
			int count=0;
			for(int n=0;n<definition.length();n++)
			{
				if(definition.charAt(n)==';' && n<definition.length()-1)
				{
					count++;
				}
			}
			currentName=definition.substring(0,definition.indexOf(';'));					
			// Everything after the first semicolon, for example "1:127:147:137:147:127;4:4;" for a
			// two-step chain.
			String rem=definition.substring(definition.indexOf(';')+1,definition.length());// contains only what needs to be decoded that is the 4:data args
			int[][]arguments=new int[count][];
			for(int n=0;n<arguments.length;n++)
			{
				// A block with no colon after position 0 becomes an empty array, and the dispatch
				// below reads arguments[n][0] from it, so every block needs at least one parameter
				// after its mode id.
				if(rem.indexOf(':')>0)
				{
					String block=rem.substring(0,rem.indexOf(';')); // the next argument block
					rem=rem.substring(rem.indexOf(';')+1,rem.length()); // the next remainder

					int valueCount=1;
					for(int m=0;m<block.length();m++)
					{
						if(block.charAt(m)==':')valueCount++;
					}
					// The trailing colon lets the loop below cut every value, including the last, at
					// the next colon; for "4:4" it yields {4, 4}.
					String fields=block+":";
					arguments[n]=new int[valueCount];
					for(int o=0;o<arguments[n].length;o++)
					{
						String s=fields.substring(0,fields.indexOf(':'));
						// A non-numeric field throws NumberFormatException; the finally below still
						// releases the lock, and the buffers are left as they are.
						arguments[n][o]=Integer.parseInt(s);
						fields=fields.substring(fields.indexOf(':')+1,fields.length());
					}
				}
				else
				{
					arguments[n]=new int[0];
				}
			}
			for(int n=0;n<arguments.length;n++)
			{
				if(arguments[n]!=null)
				{
					if(arguments[n][0]==MODE_HSL)
					{
						image=adjustHsl(new int[]{arguments[n][1],arguments[n][2],arguments[n][3],arguments[n][4],arguments[n][5]}, image);
					}
					if(arguments[n][0]==MODE_LOCAL_CONTRAST)
					{
						// A mode 2 block directly followed by a mode 1 block is merged into a single
						// masked pass, with the HSL step done per pixel inside the contrast loop, and
						// n++ skips the HSL block so it is not applied twice.
						if(arguments.length-1>n)
						{
							if(arguments[n+1][0]==MODE_HSL)
							{
								image=localContrastMasked(image,arguments[n][1],arguments[n][2],arguments[n][3],arguments[n][4],
										new int[]{arguments[n+1][1],arguments[n+1][2],arguments[n+1][3],arguments[n+1][4],arguments[n+1][5]},showProgress);													
								n++;
							}
							else
							{							
								image=localContrast(image,arguments[n][1],arguments[n][2],arguments[n][3],arguments[n][4],showProgress);
							}
						}
						else
						{						
							image=localContrast(image,arguments[n][1],arguments[n][2],arguments[n][3],arguments[n][4],showProgress);
						}
					}
					if(arguments[n][0]==MODE_CONTRAST_POSTERIZE)
					{
						// Mode 3 ignores its parameters and uses fixed local contrast settings (6, 2,
						// 9500, 6000) followed by posterize with 4 levels.
						image=posterize(localContrast(image,6,2,9500,6000,showProgress),4);
					}
					// The chain checks the ids 1, 2, 3, 4, 6, 7, 8 and 9 in turn; a block with any
					// other id leaves the image unchanged.
					if(arguments[n][0]==6)
					{
						image=posterizeColor(image,arguments[n][1],arguments[n][2],arguments[n][3],arguments[n][4],arguments[n][5]);
					}
					if(arguments[n][0]==MODE_QUANTIZE)
					{
						image=quantizeLevels(image,arguments[n][1]);
					}
					if(arguments[n][0]==7)
					{
						image=hueShift(image,arguments[n][1],arguments[n][2],arguments[n][3],arguments[n][4],arguments[n][5],arguments[n][6]);
					}
					if(arguments[n][0]==8)
					{
						image=convolve3x3(image,arguments[n][1],arguments[n][2],arguments[n][3],
								arguments[n][4],arguments[n][5],
								arguments[n][6],arguments[n][7],
								arguments[n][8],arguments[n][9]);
					}
					if(arguments[n][0]==9)
					{
						image=convolve5x5Weighted(image,arguments[n][1],arguments[n][2],arguments[n][3],arguments[n][4],arguments[n][5],
								arguments[n][6],arguments[n][7],arguments[n][8],arguments[n][9],arguments[n][10],
								arguments[n][11],arguments[n][12],arguments[n][13],arguments[n][14],arguments[n][15],
								arguments[n][16],arguments[n][17],arguments[n][18],arguments[n][19],arguments[n][20],
								arguments[n][21],arguments[n][22],arguments[n][23],arguments[n][24],arguments[n][25]
						);
					}
					// add new modes & parameters here
				}
			}
			// The buffers are dropped after each chain, so the next chain allocates them again at the
			// current image size.
			AppController.scratchBuffer=null;
			AppController.pixelBuffer=null;
		}
		finally
		{
			releaseLock();
		}
		if(showProgress)GameScreen.setProgress(-1,LocaleStrings.getString(139)+" "+currentName);
		return image;
	}


	/**
	 * 3x3 convolution.
	 * Kernel looks like:<br>
	 * k1 k2 k3<br>
	 * k4 k5 k6<br>
	 * k7 k8 k9
	 * @return the convolved image
	 */
	public static Image convolve3x3(Image image,int k1,int k2,int k3,
			int k4,int k5,
			int k6,int k7,
			int k8,int k9)
	{
		return convolve3x3Weighted(image,k1,k2,k3,
				k4,k5,
				k6,k7,
				k8,k9,0);
	}
	/**
	 * 3x3 convolution.
	 * Kernel looks like:<br>
	 * k1 k2 k3<br>
	 * k4 k5 k6<br>
	 * k7 k8 k9
	 * @param totalk the divisor, 0 for the sum of the kernel
	 * @return the convolved image
	 */
	public static Image convolve3x3Weighted(Image image,int k1,int k2,int k3,
			int k4,int k5,
			int k6,int k7,
			int k8,int k9,int totalk)
	{
		int width=image.getWidth();
		if(totalk==0)
		{
			// A zero divisor takes the kernel sum, and a kernel summing to 0 (an edge kernel, say)
			// falls back to 1 so there is no division by zero.
			totalk=(k1+k2+k3+k4+k5+k6+k7+k8+k9);
			if(totalk==0)
			{
				totalk=1;
			}
		}
		image.getRGB(AppController.pixelBuffer,0,width,0,0,width,image.getHeight());
		int pos=0;
		int accum=0;
		int basergb=255;
		for(int y=0;y<image.getHeight();y++)
		{
			for(int x=0;x<width;x++)
			{
				// Border pixels are copied unchanged, since the 3x3 window would reach outside the
				// image there.
				if(x==0||y==0||x==(width-1)||y==(image.getHeight()-1))
				{
					AppController.scratchBuffer[pos]=AppController.pixelBuffer[pos];
				}
				else
				{
					AppController.scratchBuffer[pos]=0;
					// i goes over 0, 8, 16 and 24, so blue, green, red and alpha are each
					// convolved and clamped to 0..255 on their own; the result image is created
					// without alpha, though.
					for(int i=0;i<25;i+=8)
					{
						accum=(k1*((AppController.pixelBuffer[(width*(y-1))+x-1]>>i)&basergb)+
								k2*((AppController.pixelBuffer[(width*(y-1))+x]>>i)&basergb)+
								k3*((AppController.pixelBuffer[(width*(y-1))+x+1]>>i)&basergb)+
								k4*((AppController.pixelBuffer[width*y+x-1]>>i)&basergb)+
								k5*((AppController.pixelBuffer[width*y+x]>>i)&basergb)+
								k6*((AppController.pixelBuffer[width*y+x+1]>>i)&basergb)+
								k7*((AppController.pixelBuffer[(width*(y+1))+x-1]>>i)&basergb)+
								k8*((AppController.pixelBuffer[(width*(y+1))+x]>>i)&basergb)+
								k9*((AppController.pixelBuffer[(width*(y+1))+x+1]>>i)&basergb))/totalk;
						if(accum>255)accum=255;
						if(accum<0)accum=0;
						AppController.scratchBuffer[pos]+=(accum<<i);
					}
				}
				pos++;
			}
		}
		return Image.createRGBImage(AppController.scratchBuffer,width, image.getHeight(), false);
	}

	/**
	 * 5x5 convolution.
	 * Kernel looks like:<br>
	 * k1 k2 k3 k4 k5<br>
	 * k6 k7 k8 k9 k10<br>
	 * k11 k12 k13 k14 k15<br>
	 * k16 k17 k18 k19 k20<br>
	 * k21 k22 k23 k24 k25<br>
	 * 
	 * @param image the image to be modified
	 * @param k1 the 1st matrix element
	 * @param k2 the 2nd matrix element
	 * ...
	 * @param k25 the 25th matrix element
	 * @return the filtered image
	 */
	public static Image convolve5x5Weighted(Image image,int k1,int k2,int k3,int k4,int k5,
			int k6,int k7,int k8,int k9,int k10,
			int k11,int k12,int k13,int k14,int k15,
			int k16,int k17,int k18,int k19,int k20,
			int k21,int k22,int k23,int k24,int k25
	)
	{
		return convolve5x5Weighted(image,k1,k2,k3,k4,k5,
				k6,k7,k8,k9,k10,
				k11,k12,k13,k14,k15,
				k16,k17,k18,k19,k20,
				k21,k22,k23,k24,k25,0
		);
	}
	/**
	 * 5x5 convolution.
	 * Kernel looks like:<br>
	 * k1 k2 k3 k4 k5<br>
	 * k6 k7 k8 k9 k10<br>
	 * k11 k12 k13 k14 k15<br>
	 * k16 k17 k18 k19 k20<br>
	 * k21 k22 k23 k24 k25<br>
	 * 
	 * @param image the image to be modified
	 * @param k1 the 1st matrix element
	 * @param k2 the 2nd matrix element
	 * ...
	 * @param k25 the 25th matrix element
	 * @param totalk the convolution term
	 * @return the filtered image
	 */
	public static Image convolve5x5Weighted(Image image,int k1,int k2,int k3,int k4,int k5,
			int k6,int k7,int k8,int k9,int k10,
			int k11,int k12,int k13,int k14,int k15,
			int k16,int k17,int k18,int k19,int k20,
			int k21,int k22,int k23,int k24,int k25,int totalk
	)
	{
		int width=image.getWidth();
		// Sum of the central 3x3 of the 5x5 kernel, used as the divisor for the second ring of
		// pixels, where only that 3x3 fits in the image.
		int inner=k7+k8+k9+k12+k13+k14+k17+k18+k19;
		if(totalk==0)
		{
			totalk=(k1+k2+k3+k4+k5+k6+k7+k8+k9+k10+
					k11+k12+k13+k14+k15+k16+k17+k18+k19+k20+
					k21+k22+k23+k24+k25);
			if(totalk==0)
			{
				totalk=1;
			}
		}
		// rescale for inner rectangle, whichever divisor the whole kernel got
		if(inner==0)
		{
			inner=(totalk-inner);
			if(inner==0)
			{
				inner=1;
			}
		}
		image.getRGB(AppController.pixelBuffer,0,width,0,0,width,image.getHeight());
		int pos=0;
		int accum=0;
		int basergb=255;
		for(int y=0;y<image.getHeight();y++)
		{
			for(int x=0;x<width;x++)
			{
				// process edges
				if(x==0||y==0||x==(width-1)||y==(image.getHeight()-1))
				{
					AppController.scratchBuffer[pos]=AppController.pixelBuffer[pos];
				}
				else // process inner pixels
				{
					// second ring from the edge: only the inner 3x3
					if(x==1||y==1||x==(width-2)||y==(image.getHeight()-2))
					{
						AppController.scratchBuffer[pos]=0;
						for(int i=0;i<25;i+=8)
						{
							accum=(k7*((AppController.pixelBuffer[(width*(y-1))+x-1]>>i)&basergb)+
									k8*((AppController.pixelBuffer[(width*(y-1))+x]>>i)&basergb)+
									k9*((AppController.pixelBuffer[(width*(y-1))+x+1]>>i)&basergb)+
									k12*((AppController.pixelBuffer[width*y+x-1]>>i)&basergb)+
									k13*((AppController.pixelBuffer[width*y+x]>>i)&basergb)+
									k14*((AppController.pixelBuffer[width*y+x+1]>>i)&basergb)+
									k17*((AppController.pixelBuffer[(width*(y+1))+x-1]>>i)&basergb)+
									k18*((AppController.pixelBuffer[(width*(y+1))+x]>>i)&basergb)+
									k19*((AppController.pixelBuffer[(width*(y+1))+x+1]>>i)&basergb))/inner;
							if(accum>255)accum=255;
							if(accum<0)accum=0;
							AppController.scratchBuffer[pos]+=(accum<<i);
						}
					}
					else
					{
						AppController.scratchBuffer[pos]=0;
						for(int i=0;i<25;i+=8)
						{
							accum=(k1*((AppController.pixelBuffer[(width*(y-2))+x-2]>>i)&basergb)+
									k2*((AppController.pixelBuffer[(width*(y-2))+x-1]>>i)&basergb)+
									k3*((AppController.pixelBuffer[(width*(y-2))+x]>>i)&basergb)+
									k4*((AppController.pixelBuffer[(width*(y-2))+x+1]>>i)&basergb)+
									k5*((AppController.pixelBuffer[(width*(y-2))+x+2]>>i)&basergb)+
									k6*((AppController.pixelBuffer[(width*(y-1))+x-2]>>i)&basergb)+
									k7*((AppController.pixelBuffer[(width*(y-1))+x-1]>>i)&basergb)+
									k8*((AppController.pixelBuffer[(width*(y-1))+x]>>i)&basergb)+
									k9*((AppController.pixelBuffer[(width*(y-1))+x+1]>>i)&basergb)+
									k10*((AppController.pixelBuffer[(width*(y-1))+x+2]>>i)&basergb)+
									k11*((AppController.pixelBuffer[width*(y)+x-2]>>i)&basergb)+
									k12*((AppController.pixelBuffer[width*(y)+x-1]>>i)&basergb)+
									k13*((AppController.pixelBuffer[width*(y)+x]>>i)&basergb)+
									k14*((AppController.pixelBuffer[width*y+x+1]>>i)&basergb)+
									k15*((AppController.pixelBuffer[width*y+x+2]>>i)&basergb)+
									k16*((AppController.pixelBuffer[(width*(y+1))+x-2]>>i)&basergb)+
									k17*((AppController.pixelBuffer[(width*(y+1))+x-1]>>i)&basergb)+
									k18*((AppController.pixelBuffer[(width*(y+1))+x]>>i)&basergb)+
									k19*((AppController.pixelBuffer[(width*(y+1))+x+1]>>i)&basergb)+
									k20*((AppController.pixelBuffer[(width*(y+1))+x+2]>>i)&basergb)+								
									k21*((AppController.pixelBuffer[(width*(y+2))+x-2]>>i)&basergb)+
									k22*((AppController.pixelBuffer[(width*(y+2))+x-1]>>i)&basergb)+
									k23*((AppController.pixelBuffer[(width*(y+2))+x]>>i)&basergb)+
									k24*((AppController.pixelBuffer[(width*(y+2))+x+1]>>i)&basergb)+
									k25*((AppController.pixelBuffer[(width*(y+2))+x+2]>>i)&basergb))/totalk;
							if(accum>255)accum=255;
							if(accum<0)accum=0;
							AppController.scratchBuffer[pos]+=(accum<<i);
						}
					}
				}
				pos++;
			}
		}
		return Image.createRGBImage(AppController.scratchBuffer,width, image.getHeight(), false);
	}

	/**
	 * Posterize (limit the different values for each channel and merge the image
	 * @param image he image to be posterized
	 * @param levels the levels for each channe
	 * @return the posterized image
	 */
	public static Image posterize(Image image, int levels) {
		return posterizeColor(image,3,levels,0,0,0);
	}

	/**
	 * Posterize, using a color channel and an RGB color,
	 * And keeping and blending in en edge color.
	 * 
	 * @param image the image to be posterized
	 * @param pchannel the channel options (0 blue, 1 green, 2 red, 3 average)
	 * @param levels the number of levels
	 * @param r red component of the edge color
	 * @param g green component of the edge color
	 * @param b blue component of the edge color
	 * @return the posterized image
	 */
	public static Image posterizeColor(Image image,int pchannel,int levels,int r,int g,int b)
	{
		// Edge colour packed as 0xRRGGBB; for r=255, g=0, b=0 that gives 0xFF0000.
		int edge=(r<<16)+(g<<8)+b;
		int width=image.getWidth();
		int height=image.getHeight();
		// The image is first quantized to grey levels, and the histogram of that result gives
		// which grey values are in use.
		Image quantized=quantize(image,levels,pchannel);
		int[]hist=computeHistogram(quantized,pchannel);
		if(AppController.scratchBuffer.length!=image.getHeight()*image.getWidth())
		{
			AppController.scratchBuffer=new int[image.getHeight()*image.getWidth()];
		}
		quantized.getRGB(AppController.scratchBuffer, 0, width, 0, 0, width, height);
		quantized=null;
		int[]barrier=new int[levels];
		int filled=0;
		// barrier takes the first levels-1 grey values that occur, in ascending order; unused
		// slots repeat the last value found, and the last slot is forced to 255.
		for(int n=0;n<hist.length;n++)
		{
			if(hist[n]>0)
			{
				if(filled<barrier.length-1)
				{
					barrier[filled]=n;
					for(int m=filled;m<barrier.length-1;m++)
					{
						barrier[m+1]=n;
					}
					filled++;
				}
			}
		}
		barrier[barrier.length-1]=255;
		for(int n=barrier.length-2;n>=0;n--)
		{
			if(barrier[n]>=barrier[n+1])
			{
				barrier[n]=barrier[n++]-1;
			}
		}
		if(AppController.pixelBuffer.length!=image.getHeight()*image.getWidth())
		{
			AppController.pixelBuffer=new int[image.getHeight()*image.getWidth()];
		}
		image.getRGB(AppController.pixelBuffer, 0, width, 0, 0, width, height);
		int xcounter=0;
		for(int n=0;n<AppController.scratchBuffer.length;n++)
		{
			for(int m=0;m<barrier.length-1;m++)
			{
				if((AppController.scratchBuffer[n]&255)==barrier[m])
				{
					// Pixels at grey level m have their colour set to the edge colour on a sparse
					// pattern, every (m+2)-th pixel counted along the buffer, so darker levels get
					// denser dots; all other pixels keep the original colour.
					if((n+xcounter)%(m+2)==0)
					{
						AppController.pixelBuffer[n]=edge;
					}
					break;
				}
			}
			// On even widths the row offset xcounter shifts the pattern by one each row, so the
			// dots do not line up into vertical stripes.
			if(image.getWidth()%2 ==0 && n%image.getWidth()==0) {
				xcounter++;
			}
		}
		return Image.createRGBImage(AppController.pixelBuffer, width, height, false);
	}
	
	public static int[] computeHistogramDefault(Image image)
	{
		return computeHistogram(image,3);
	}
	/**
	 * Compute the histogram of a channel, in parts per thousand of all pixels.
	 * @param image the image to be measured
	 * @param pchannel the channel (0 blue, 1 green, 2 red, 3 average)
	 * @return an int array with the values for each intensity counted.
	 */
	public static int[] computeHistogram(Image image,int pchannel)
	{
		// A large image (at least twice the max size in both directions) is measured only on a
		// frameW x frameH region cut out at offset (frameW, frameH).
		if( image.getHeight()>=2*AppController.frameH && image.getWidth()>=2*AppController.frameW )
		{						
			AppController.pixelBuffer=new int[AppController.frameW*AppController.frameH];
			// only measure a region of the max size
			image = Image.createImage(image,AppController.frameW,AppController.frameH,AppController.frameW,
					AppController.frameH,Sprite.TRANS_NONE);
		}
		int width=image.getWidth();
		int height=image.getHeight();
		if(AppController.pixelBuffer.length!=image.getHeight()*image.getWidth())
		{
			AppController.pixelBuffer=new int[image.getHeight()*image.getWidth()];
		}
		image.getRGB(AppController.pixelBuffer, 0, width, 0, 0, width, height);

		int[] hist=new int[256];
		if(pchannel==3)
		{
			for(int n=0;n<AppController.pixelBuffer.length;n++)
			{
				// For the average, the three colour channels are summed and divided by 3, giving a
				// 0..255 bin.
				hist[((AppController.pixelBuffer[n]&255)+((AppController.pixelBuffer[n]&(255<<8))>>8)+((AppController.pixelBuffer[n]&(255<<16))>>16))/3
					]++;
			}
		}
		else
		{
			int ishift=8*pchannel;
			for(int n=0;n<AppController.pixelBuffer.length;n++)
			{
				hist[(AppController.pixelBuffer[n]>>ishift)&255]++;
			}
		}
		int total=0;
		for(int n=0;n<hist.length;n++)
		{
			// Counts become parts per thousand with integer division, so a bin under 0.1% of the
			// pixels reads 0 and the total can be under 1000.
			hist[n]=1000*hist[n]/(width*height);
			total+=hist[n];
		}
		return hist;
	}

	public static Image quantizeLevels(Image image,int levels)
	{
		return quantize(image,levels,3);
	}
	/**
	 * Map each pixel to one of a number of grey levels, with the level barriers taken from the histogram.
	 * @param image the image to be limited to a number of levels
	 * @param levels the number of levels
	 * @param channel the channel to measure (0 blue, 1 green, 2 red, 3 average)
	 * @return a new image with the grey levels
	 */
	public static Image quantize(Image image,int levels,int channel)
	{
		// first compute histogram.
		int width=image.getWidth();
		int height=image.getHeight();
		// levels must be at least 2: levels-1 barriers, and the output step is 255/(levels-1).
		int[] barrier=new int[levels-1];
		int bix=0;
		int target=0;
		// The barriers always come from the average-channel histogram, whatever channel is given.
		int[] hist=computeHistogramDefault(image);
		int total=0;
		for(int n=0;n<hist.length;n++)
		{
			total+=hist[n];
		}		
		for(int n=0;n<hist.length;n++)
		{
			target+=hist[n];
			// A barrier is placed each time the running share passes total/levels, so each level
			// gets roughly an equal share of the pixels; with 4 levels and a total of 1000 that is
			// every 250 parts.
			if(target>(total/levels))
			{
				barrier[bix]=n;
				target-=(total/levels);
				for(int m=bix+1;m<barrier.length;m++)
				{
					barrier[m]=barrier[bix];
				}
				bix++;
				if(bix>barrier.length-1)
				{
					break;
				}
			}
		}
		for(int n=barrier.length-2;n>=0;n--)
		{
			if(barrier[n]==barrier[n+1])
			{
				barrier[n]=barrier[n++]-1;
			}
		}
		if(AppController.pixelBuffer.length!=image.getHeight()*image.getWidth())
		{
			AppController.pixelBuffer=new int[image.getHeight()*image.getWidth()];
		}
		image.getRGB(AppController.pixelBuffer, 0, width, 0, 0, width, height);
		int channels[]=new int[3];
		for(int n=0;n<AppController.pixelBuffer.length;n++)
		{
			int alpha=AppController.pixelBuffer[n]&(0xff<<24);
			
			int level=0;
			if(channel==3)
			{
				level= ((AppController.pixelBuffer[n]&255)+((AppController.pixelBuffer[n]&(255<<8))>>8)+((AppController.pixelBuffer[n]&(255<<16))>>16))/3;
			}
			else
			{
				level=(AppController.pixelBuffer[n]>>(channel*8))&255;
			}
			int value=255; // init to max
			// value ends up at the lowest band whose barrier lies above level; levels at or above
			// the last barrier keep 255. With 4 levels the outputs are 0, 85, 170 and 255.
			for(int m=barrier.length-2;m>=-1;m--)
			{
				if(level<barrier[m+1])
					value=(m+1)*(255/(levels-1));
			}
			channels[0]=channels[1]=channels[2]=value;
			AppController.pixelBuffer[n]=alpha|channels[0]<<16|channels[1]<<8|channels[2];
		}
		return Image.createRGBImage(AppController.pixelBuffer, width, height, false);
	}

	/**
	 * Local contrast, optionally followed by an HSL adjustment of each pixel.
	 * The four integers are the local contrast settings,
	 * the integer array holds the hsl settings (5 integers) or is null.
	 * @param image the image to be optimized
	 * @param bigRadius the bigger radius
	 * @param smallRadius the smaller radius (for the average luma)
	 * @param high the upper bound for contrast enhancement (up to 10000 or 100%)
	 * @param low the lower bound
	 * @param mask the values for HSL itself, recorded as integers in the same order as the parameters in the constructor
	 * @param showProgress show the progress while filtering
	 * @return the contrast enhanced image, with the HSL already applied. 
	 */
	public static Image localContrastMasked(Image image,int bigRadius,int smallRadius,int high,int low,int[] mask,boolean showProgress)
	{
		int useMask=0;int lumaLimit=200;
		if(mask!=null)
		{
			useMask=1;
		}
		int width=image.getWidth();
		int height=image.getHeight();
		if(AppController.scratchBuffer.length!=image.getHeight()*image.getWidth())
		{
			AppController.scratchBuffer=new int[image.getHeight()*image.getWidth()];
		}
		if(AppController.pixelBuffer.length!=image.getHeight()*image.getWidth())
		{
			AppController.pixelBuffer=new int[image.getHeight()*image.getWidth()];
		}
		image.getRGB(AppController.pixelBuffer, 0, width, 0, 0, width, height);
		image=null; // free mem
		for(int n=0;n<AppController.scratchBuffer.length;n++)
		{
			int a=AppController.pixelBuffer[n];
			// scratchBuffer is reused here to hold each pixel's grey value, (r+g+b)/3, which is
			// what the windows below average.
			AppController.scratchBuffer[n]=(((a&(0xff<<16))>>16)+((a&(0xff<<8))>>8)+(a&255))/3;
		}
		int r,g,b,a;
		int accumSmall,countSmall,avgSmall,accumBig,countBig,avgBig,avgAll;
		for(int y=0;y<height;y++)
		{
			if(showProgress)
			{
				if(y%5==0)
				{
					GameScreen.setProgress(100*y/height,LocaleStrings.getString(139)+" "+currentName);
				}
			}
			for(int x=0;x<width;x++)
			{
				// for each pixel compute avg over radius
				accumSmall=0;
				countSmall=0;
				// The windows run from -radius to radius-1, so they are 2*radius pixels square and
				// sit off centre by one; pixels outside the image are left out of the count.
				for(int m=-smallRadius;m<smallRadius;m++)
				{
					for(int n=-smallRadius;n<smallRadius;n++)
					{
						if(y+n>=0 && y+n<height && x+m<width && x+m>=0)
						{

							accumSmall+=AppController.scratchBuffer[(y+n)*width+(x+m)];
							countSmall++;
						}
					}
				}
				// Scaled by 1000 before dividing to keep precision, so avgAll = 10000*small/big is
				// the local-to-wide ratio with 10000 meaning equal.
				avgSmall=accumSmall*1000;
				if(countSmall>0)
				{
					avgSmall/=countSmall;
				}
				accumBig=0;
				countBig=0;
				for(int m=-bigRadius;m<bigRadius;m++)
				{
					for(int n=-bigRadius;n<bigRadius;n++)
					{
						if(y+n>=0 && y+n<height && x+m<width && x+m>=0)
						{
							accumBig+=AppController.scratchBuffer[(y+n)*width+(x+m)];
							countBig++;
						}
					}
				}
				avgBig=accumBig*1000; // scale up
				if(countBig>0)
				{
					avgBig/=countBig;
				}
				if(avgBig>0)
				{
					avgAll=(int)((10000L*avgSmall)/avgBig);
					// Only pixels darker than their surroundings (ratio below high) and with grey
					// value under 200 are darkened, proportionally to (ratio-low)/(high-low); a
					// ratio at or below low gives black. With high=9500, low=6000 and ratio 7750,
					// the channels are halved.
					if(avgAll<high && AppController.scratchBuffer[y*width+x]<lumaLimit && avgSmall>0)
					{
						// When low >= high the scale would divide by zero or go negative, so such
						// pixels become opaque black.
						if(low>=high)
						{
							AppController.pixelBuffer[y*width+x]=0xFF000000; // no pass
						}
						else
						{
							a=(AppController.pixelBuffer[y*width+x]&(0xff<<24))>>24;
							r=(AppController.pixelBuffer[y*width+x]&(0xff<<16))>>16;
							g=(AppController.pixelBuffer[y*width+x]&(0xff<<8))>>8;
							b=AppController.pixelBuffer[y*width+x]&255;
							int base=avgAll-low;
							if(base<0)base=0;
							r=1000*r*base/(high-low)/1000;
							g=1000*g*base/(high-low)/1000;
							b=1000*b*base/(high-low)/1000;
							AppController.pixelBuffer[y*width+x]=a<<24|r<<16|g<<8|b;
						}
					}
				}
				if(useMask!=0)
				{
					AppController.pixelBuffer[y*width+x]=ImageFilters.adjustHslPixel(mask,AppController.pixelBuffer[y*width+x]);
				}
			}
		}
		if(showProgress)GameScreen.setProgress(-1,"");
		return Image.createRGBImage(AppController.pixelBuffer, width, height, false);
	}
	/**
	 * Local contrast without HSL adjustment.
	 * @param image the image to be local contrasted
	 * @param bigRadius the bigger radius
	 * @param smallRadius the smaller radius
	 * @param high the upper bound for contrast enhancement
	 * @param low the lower bound
	 * @param showProgress show the progress while filtering
	 * @return the contrast enhanced image
	 */
	public static Image localContrast(Image image,int bigRadius,int smallRadius,int high,int low,boolean showProgress)
	{
		return localContrastMasked(image,bigRadius,smallRadius,high,low,null,showProgress);
	}

	/**
	 * Shift the colors by applying sine. This causes smooth shifts so that 0 degrees causes no shift,
	 * yet can be applied stepwise to the amount of absolute degrees meant.
	 * @param image the image to be shifted
	 * @param rscale the red scale
	 * @param rdegree the degree of rotation for the red channel
	 * @param gscale the green scale
	 * @param gdegree the degree of rotation for the green channel
	 * @param bscale the blue scale
	 * @param bdegree the degree of rotation for the blue channel
	 * @return returns the image shifted accorded to the settings given
	 */
	public static Image hueShift(Image image,int rscale,int rdegree,int gscale,int gdegree,int bscale,int bdegree)
	{
		int width=image.getWidth();
		int height=image.getHeight();
		if(AppController.pixelBuffer.length!=image.getHeight()*image.getWidth())
		{
			AppController.pixelBuffer=new int[image.getHeight()*image.getWidth()];
		}
		image.getRGB(AppController.pixelBuffer, 0, width, 0, 0, width, height);
		image=null; // free
		int maxsc=256;
		int scales[]=new int[]{rscale,gscale,bscale};
		int shifts[]=new int[]{rdegree,gdegree,bdegree};
		int channels[]=new int[3];
		for(int n=0;n<AppController.pixelBuffer.length;n++)
		{
			channels[0]=(AppController.pixelBuffer[n]>>16)&255;
			channels[1]=(AppController.pixelBuffer[n]>>8)&255;
			channels[2]=(AppController.pixelBuffer[n]>>0)&255;
			for(int m=0;m<channels.length;m++)
			{
				// Each channel is mapped through a sine of its offset from 127; the scale widens
				// the angle range and the shift moves its phase, and the result lies in 0..254
				// assuming sinScaled returns -256..256. 180/804 is taken as written.
				channels[m]= 127*(maxsc+MathUtil.sinScaled((scales[m]*(channels[m]-127)*180/804+shifts[m])%360))/maxsc; 
			}
			// The alpha byte is kept and only the RGB bytes are replaced.
			AppController.pixelBuffer[n]&=~(0xffffff);
			AppController.pixelBuffer[n]|=(((channels[0])&255)<<16)|(((channels[1])&255)<<8)|((channels[2])&255);
		}
		return Image.createRGBImage(AppController.pixelBuffer, width, height, false);		
	}	
	/**
	 * HSL adjustment.
	 * Applies parameters ranging 0 to 127 (no change) to 255: alpha, saturation, luma, contrast, hue shift.
	 * @param mask the values for HSL itself, recorded as integers in the same order as the parameters in the constructor
	 * @param image the image to be adjusted
	 * @return the adjusted image
	 */
	public static Image adjustHsl(int[] mask,Image image)
	{
		int width=image.getWidth();
		int height=image.getHeight();
		int alpha=mask[0]; // 127 leaves alpha unchanged
		int saturation=mask[1]-127; // -127..127
		int luma=2*(mask[2]-127); // -254..254
		int contrast=mask[3]-127; // -127..127
		int hueShift=mask[4]-127; // -127..127
		// All neutral settings (127 each) return the same Image object without any processing.
		if(alpha==127 && saturation==0 && luma==0 && contrast==0 && hueShift==0)
		{
			return image;
		}
		// convert contrast to 0..127..635
		if(contrast>0)contrast*=4;
		contrast+=127;
		image.getRGB(AppController.pixelBuffer,0,width,0,0,width,height);
		int r,g,b,bw;
		int a;
		int newAlpha;
		for(int y=0;y<height;y++)
		{
			for(int x=0;x<width;x++)
			{
			    a=(AppController.pixelBuffer[y*width+x]&(0xff<<24))>>24;
				r=(AppController.pixelBuffer[y*width+x]&(0xff<<16))>>16;
				g=(AppController.pixelBuffer[y*width+x]&(0xff<<8))>>8;
				b=(AppController.pixelBuffer[y*width+x])&255;
				// The >>24 on an opaque pixel is negative because of sign extension; adding 256
				// brings a back to 0..255.
				if (a<0)a+=256;
				if (r<0)r+=256;
				if (g<0)g+=256;
				if (b<0)b+=256;
				bw=(r+g+b)/3; // black & white
				// alpha
				newAlpha=(alpha+127) *a/254;
				// saturation: move each channel away from or towards the grey value
				r=(-saturation*bw+(saturation+127)*r)/127;
				g=(-saturation*bw+(saturation+127)*g)/127;
				b=(-saturation*bw+(saturation+127)*b)/127;
				// luma
				r+=luma;
				g+=luma;
				b+=luma;
				// contrast around the middle grey
				r=127+contrast*(r-127)/127;
				g=127+contrast*(g-127)/127;
				b=127+contrast*(b-127)/127;
				if(hueShift!=0)
				{
					if(newAlpha>255)newAlpha=255;
					if(newAlpha<0)newAlpha=0;
					if(r>255)r=255;
					if(r<0)r=0;
					if(g>255)g=255;
					if(g<0)g=0;
					if(b>255)b=255;
					if(b<0)b=0;
					// convert to HSL on a 0..255 scale, shift the hue and convert back
					int max=Math.max(Math.max(r,g),b);
					int min=Math.min(Math.min(r,g),b);
					// HSL on a 0..255 scale: 42 and 85 stand for 60 and 120 degrees, and the hue
					// wraps at 255.
					int lum=((max+min)*255+255)/510;
					if(max!=min) // greys have no hue to shift
					{
						int sat;
						if(lum<=127)
						{
							sat=((max-min)*255+(max+min)/2)/(max+min);
						}
						else
						{
							sat=((max-min)*255+(510-max-min)/2)/(510-max-min);
						}
						int dr=((max-r)*42+(max-min)/2)/(max-min);
						int dg=((max-g)*42+(max-min)/2)/(max-min);
						int db=((max-b)*42+(max-min)/2)/(max-min);
						int hue;
						if(r==max)
						{
							hue=db-dg;
						}
						else if(g==max)
						{
							hue=85+dr-db;
						}
						else
						{
							hue=170+dg-dr;
						}
						if(hue<0)hue+=255;
						if(hue>255)hue-=255;
						// A step of hueShift*127/30 hue units; hueShift=78 (mask 205) gives 330,
						// which wraps to 75, about 106 degrees.
						int newHue=(hue+hueShift*127/30)%255;
						if(newHue<0)newHue+=255;
						if(sat==0)
						{
							r=lum;
							g=r;
							b=r;
						}
						else
						{
							int q;
							if(lum<=127)
							{
								q=(lum*(255+sat)+127)/255;
							}
							else
							{
								q=lum+sat-(lum*sat+127)/255;
							}
							int p=2*lum-q;
							r=(interpolateChannel(p,q,newHue+85)*255+127)/255;
							g=(interpolateChannel(p,q,newHue)*255+127)/255;
							b=(interpolateChannel(p,q,newHue-85)*255+127)/255;
							if(r>255)r=255;
							if(b>255)b=255;
							if(g>255)g=255;
							if(r<0)r=0;
							if(g<0)g=0;
							if(b<0)b=0;
						}
					}
				}
				if(newAlpha>255)newAlpha=255;
				if(newAlpha<0)newAlpha=0;
				if(r>255)r=255;
				if(r<0)r=0;
				if(g>255)g=255;
				if(g<0)g=0;
				if(b>255)b=255;
				if(b<0)b=0;
				AppController.pixelBuffer[y*width+x]=newAlpha<<24|r<<16|g<<8|b;
			}
		}
		return Image.createRGBImage(AppController.pixelBuffer, width, height, false);		
	}
	/**
	 * Apply the HSL adjustment with set of parameters in presaved order (as from the constructor)
	 * @param mask the array of values of HSL itself (int)
	 * @param pixel the pixel to be adjusted
	 * @return the adjusted pixel in RGB space
	 */
	public static int adjustHslPixel(int[] mask, int pixel)
	{
		// Same per-pixel adjustment as adjustHsl, for use inside the masked local contrast loop;
		// the two copies must be kept in step.
		int alpha=mask[0]; // 127 leaves alpha unchanged
		int saturation=mask[1]-127; // -127..127
		int luma=2*(mask[2]-127); // -254..254
		int contrast=mask[3]-127; // -127..127
		int hueShift=mask[4]-127; // -127..127
		if(alpha==127 && saturation==0 && luma==0 && contrast==0 && hueShift==0)
		{
			return pixel;
		}
		// convert contrast to 0..127..635
		if(contrast>0)contrast*=4;
		contrast+=127;
		int r,g,b,bw;
		int a;
		int newAlpha;
		a=(pixel&(0xff<<24))>>24;
		r=(pixel&(0xff<<16))>>16;
		g=(pixel&(0xff<<8))>>8;
		b=(pixel)&255;
		if (a<0)a+=256;
		if (r<0)r+=256;
		if (g<0)g+=256;
		if (b<0)b+=256;
		bw=(r+g+b)/3; // black & white
		// alpha
		newAlpha=(alpha+127) *a/254;
		// saturation: move each channel away from or towards the grey value
		r=(-saturation*bw+(saturation+127)*r)/127;
		g=(-saturation*bw+(saturation+127)*g)/127;
		b=(-saturation*bw+(saturation+127)*b)/127;
		// luma
		r+=luma;
		g+=luma;
		b+=luma;
		// contrast around the middle grey
		r=127+contrast*(r-127)/127;
		g=127+contrast*(g-127)/127;
		b=127+contrast*(b-127)/127;
		if(hueShift!=0)
		{
			if(newAlpha>255)newAlpha=255;
			if(newAlpha<0)newAlpha=0;
			if(r>255)r=255;
			if(r<0)r=0;
			if(g>255)g=255;
			if(g<0)g=0;
			if(b>255)b=255;
			if(b<0)b=0;
			// convert to HSL on a 0..255 scale, shift the hue and convert back
			int max=Math.max(Math.max(r,g),b);
			int min=Math.min(Math.min(r,g),b);
			int lum=((max+min)*255+255)/510;
			if(max!=min) // greys have no hue to shift
			{
				int sat;
				if(lum<=127)
				{
					sat=((max-min)*255+(max+min)/2)/(max+min);
				}
				else
				{
					sat=((max-min)*255+(510-max-min)/2)/(510-max-min);
				}
				int dr=((max-r)*42+(max-min)/2)/(max-min);
				int dg=((max-g)*42+(max-min)/2)/(max-min);
				int db=((max-b)*42+(max-min)/2)/(max-min);
				int hue;
				if(r==max)
				{
					hue=db-dg;
				}
				else if(g==max)
				{
					hue=85+dr-db;
				}
				else
				{
					hue=170+dg-dr;
				}
				if(hue<0)hue+=255;
				if(hue>255)hue-=255;
				int newHue=(hue+hueShift*127/30)%255;
				if(newHue<0)newHue+=255;
				if(sat==0)
				{
					r=lum;
					g=r;
					b=r;
				}
				else
				{
					int q;
					if(lum<=127)
					{
						q=(lum*(255+sat)+127)/255;
					}
					else
					{
						q=lum+sat-(lum*sat+127)/255;
					}
					int p=2*lum-q;
					r=(interpolateChannel(p,q,newHue+85)*255+127)/255;
					g=(interpolateChannel(p,q,newHue)*255+127)/255;
					b=(interpolateChannel(p,q,newHue-85)*255+127)/255;
					if(r>255)r=255;
					if(b>255)b=255;
					if(g>255)g=255;
					if(r<0)r=0;
					if(g<0)g=0;
					if(b<0)b=0;
				}
			}
		}
		if(newAlpha>255)newAlpha=255;
		if(newAlpha<0)newAlpha=0;
		if(r>255)r=255;
		if(r<0)r=0;
		if(g>255)g=255;
		if(g<0)g=0;
		if(b>255)b=255;
		if(b<0)b=0;
		return newAlpha<<24|r<<16|g<<8|b;		
	}
	/**
	 * HSL to RGB helper on a 0..255 hue scale:
	 * gives the channel value between the two levels at the given hue position.
	 * @param low the lower level
	 * @param high the upper level
	 * @param huePos the hue position
	 * @return the channel value
	 */
	public static int interpolateChannel(int low,int high,int huePos)
	{
		// Trapezoid over the hue circle: it rises from p to q over 0..42, holds q up to 127, falls
		// back over 127..170 and stays at p afterwards. Callers pass newHue±85, so the position is
		// first wrapped onto the circle.
		if(huePos<0)huePos+=255;
		if(huePos>255)huePos-=255;
		if(huePos<42){
			return (low+((high-low)*(huePos)+21)/42);
		}else{
			if(huePos<127){
				return (high);
			}else{
				if(huePos<(170)){
					return (low+((high-low)*(170-huePos)+21)/42);
				}else{
					return (low);
				}
			}
		}	
	}
	public static int[] getPixelBuffer()
	{
		return AppController.pixelBuffer;
	}

	public static void initFilterDefs()
	{					
		// The size 11 must match the number of definitions filled in below; index 0, with no
		// settings, is the do-nothing filter.
		filterDefs = new String[11];

		filterDefs[0] = LocaleStrings.getString(132)+";";
		int index=1;
		filterDefs[index++] = LocaleStrings.getString(84)+";" + MODE_HSL + ":"+(127)+":"+(147)+":"+(137)+":"+(147)+":"+127+";";
		filterDefs[index++] = LocaleStrings.getString(85)+";" +
				MODE_HSL + ":"+(127)+":"+(127)+":"+(147)+":"+(201)+":"+127+";";

		filterDefs[index++] = LocaleStrings.getString(86)+";" +
				MODE_HSL + ":"+(127)+":"+(0)+":"+(137)+":"+(137)+":"+127+";";

		filterDefs[index++] = LocaleStrings.getString(87)+";" +
				MODE_HSL + ":"+(127)+":"+(127)+":"+(137)+":"+(147)+":"+205+";";

		filterDefs[index++] = LocaleStrings.getString(88)+";" +
				MODE_HSL + ":"+(127)+":"+(103)+":"+(149)+":"+(149)+":"+(137)+";";

		filterDefs[index++] = LocaleStrings.getString(89)+";" +
				MODE_HSL + ":"+(127)+":"+(83)+":"+(169)+":"+(169)+":"+127+";"
				+ MODE_QUANTIZE + ":" + 4 // quantize to 4 grey levels
				+ ";";

		// Mode 2 followed straight away by mode 1 is merged by applyFilterChain into a single
		// masked local contrast pass.
		filterDefs[index++] = LocaleStrings.getString(90)+";" + // local contrast, masked with the following HSL adjustment
				MODE_LOCAL_CONTRAST + ":" + (6) + ":" + (2) + ":" + (9500) + ":" + (6000) + ";"
				+ MODE_HSL + ":"+(127)+":"+(13)+":"+(137)+":"+(167)+":"+127+";"
				;

		filterDefs[index++] = LocaleStrings.getString(91)+";" +
				MODE_HSL + ":"+(127)+":"+(83)+":"+(169)+":"+(169)+":"+127+";" 
				+ 6 + ":" + 2							  // red
				+ ":" + 4 + ":" + 0xFF + ":" + 0 + ":" + 0 + ";"
				;

		filterDefs[index++] = LocaleStrings.getString(92)+";" +
				MODE_HSL + ":"+(127)+":"+(143)+":"+(129)+":"+(169)+":"+127+";" 
				+ 6 + ":" + 0							  // red
				+ ":" + 4 + ":" + 0xFF + ":" + 0 + ":" + 0 + ";"
				+ 6 + ":" + 2							  // green
				+ ":" + 3 + ":" + 0 + ":" + 0xFF + ":" + 0 + ";"
				+ 6 + ":" + 1							  // blue
				+ ":" + 2 + ":" + 0 + ":" + 0 + ":" + 0xFF + ";"
				;

		filterDefs[index++] = LocaleStrings.getString(93)+";" + 7 + ":" + 7 	 // scale and shift per channel
				+ ":" + 1812 + ":" + 30 + ":" + 93
				+ ":" + 10 + ":" + 35 + ":" + 30 + ";"
				;
	}
	public static void acquireLock()
	{
		// Busy-wait on a plain static flag, checked every 100 ms. The check and the set are two
		// separate steps, so the flag does not make the wait-and-take atomic by itself.
		while(AppController.filterLocked)
		{
			try
			{
				Thread.sleep(100);
			}
			catch(InterruptedException ex)
			{
				ex.printStackTrace();
			}
		}
		AppController.filterLocked=true;
	}
	public static void releaseLock()
	{
		AppController.filterLocked=false;
	}
}
