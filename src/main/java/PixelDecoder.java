/*
 * Decodes a bit stream into one int per pixel, most of them indices of the pixel to copy from.
 * decode reads runs until exactly width*height entries are filled: each run has a flag bit and a
 * length, followed by identity entries, back-offset entries or raw values. getPixels returns the
 * array filled by the last decode call.
 */
import ui.util.BitReader;

public final class PixelDecoder{
  
  int width;
  int height;
  int size;
  int[] pixels=null;
  int pos=0;
  
  public PixelDecoder(int width,int height){
    this.width=width;
    this.height=height;
    size=width*height;          
  }
  
  /**
   * A 2-bit selector picks the size of the length field: 0 gives 4 bits, 1 gives 6, 2 gives 8, and
   * 3 keeps 16.
   */
  private static int readLength(BitReader br){
    int type=br.readBits(2,false);
    int lengthInBits=16;
    if (type==0){
      lengthInBits=4;
    } else if (type==1){
      lengthInBits=6;
    } else if (type==2){
      lengthInBits=8;
    }
    return br.readBits(lengthInBits,false);      
  } 
  
  public final int decode(BitReader br){
    pixels=new int[size];
    pos=0;
    int mode=0;
    int lengthInBits=0; 
    while (true){
      int val=br.readBits(1,false);
      int length=readLength(br);
      if(val==1){
        mode=br.readBits(2,false); 
        // 19 bits is kept only for mode 3, so raw values are read as 19-bit numbers.
        lengthInBits=19;
        if (mode==0){ // three bits per offset
          lengthInBits=3;
        } else if (mode==1){ // four bits per offset
          lengthInBits=4;
        } else if (mode==2){ // 8 bits per offset
          lengthInBits=8;
        } // mode==3 will be raw data         
        for (int i=0;i<length;i++){
          if (mode==3){  // Raw Read
            pixels[pos]=br.readBits(lengthInBits,false);
            pos+=1;
          } else {
            int dx=-br.readBits(lengthInBits,true);
            int dy=-br.readBits(lengthInBits,true);
            // Stores a source index. With width 10, pos 25 and offsets 1 and 2, this gives 25-1-20=4.
            pixels[pos]=pos+dx+(dy*width);
            pos+=1;
          }
        }
      } else if (val==0){
        // Flag 0 makes each entry point at its own index, so those pixels keep their own source.
        for (int i=0;i<length;i++){
          pixels[pos]=pos;
          pos+=1;
        }
      }
      // The check runs once per run, not per pixel, so decoding stops only when a run ends exactly
      // at size.
      if (pos==size) break;
    }    
    return 0;
  }  
  
  public final int[] getPixels(){
    return pixels;
  }
  
}
