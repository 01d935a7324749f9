/*
 * Ports sound resources by rewriting bytes in place or by re-encoding whole files. bank and
 * request copy their input only when a patch is needed, and return null when the input is left
 * unchanged. wave is the main path. It walks the chunks, decodes 16-bit PCM or MS-ADPCM into one
 * sample array per channel, and resamples to RATE when needed. encode then writes a header with
 * one 96-byte record per channel, and frames fills each channel's 256-byte-aligned data area.
 */
package io.github.lanberen.mhs2port;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Portage des ressources sonores : banques SBKR, requêtes SRQR et WAV réencodés en DSP ADPCM à 48 kHz. */
final class SoundPort {
    static final int BANK = 366445307;
    static final int REQUEST = 466372966;
    static final int WAVE_PC = 1917712505;
    static final int WAVE_NX = 2042919769;
    static final int RATE = 48000;

    /**
     * MS-ADPCM delta adaptation factors in 1/256 units, indexed by the nibble read as unsigned
     * 0..15.
     */
    private static final int[] ADAPT =
            {230, 230, 230, 230, 307, 409, 512, 614, 768, 614, 512, 409, 307, 230, 230, 230};
    /**
     * Eight predictor pairs in 11-bit fixed point, where 2048 is 1.0. encode writes them into
     * every channel record, and frames searches them, so both must keep the same order.
     */
    static final short[][] COEF = {
        {2048, 0}, {4096, -2048}, {0, 0}, {1536, 512},
        {1920, 0}, {3680, -1664}, {3136, -1856}, {3584, -1536}
    };

    private SoundPort() {}

    /** Remplace dans une banque SBKR les identifiants WAVE_PC par WAVE_NX ; null si rien n'a changé. */
    static byte[] bank(byte[] raw) {
        if (raw.length < 8 || raw[0]!='S' || raw[1]!='B' || raw[2]!='K' || raw[3]!='R') return null;
        byte[] out = null;
        // Checking the first byte is a cheap test before the full little-endian compare. Starting
        // at 4 keeps off-1 inside the array. The clone is made on the first match only, so an
        // unchanged bank stays shared and the method returns null.
        for (int off = 4; off + 4 <= raw.length; off++) {
            if ((raw[off] & 0xff) == 0x79 && le32(raw, off) == WAVE_PC && raw[off-1] == 0) {
                if (out == null) out = raw.clone();
                ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).putInt(off, WAVE_NX);
                // Skips the rest of the patched word; the loop's own increment completes the
                // 4-byte step.
                off += 3;
            }
        }
        return out;
    }

    /** Met à zéro le mot à l'offset 28 d'une requête SRQR ; null s'il est déjà nul. */
    static byte[] request(byte[] raw) {
        if (raw.length < 32 || raw[0]!='S' || raw[1]!='R' || raw[2]!='Q' || raw[3]!='R') return null;
        if (le32(raw, 28) == 0) return null;
        byte[] out = raw.clone();
        out[28] = out[29] = out[30] = out[31] = 0;
        return out;
    }

    /** Convertit un WAV PCM 16 bits ou MS-ADPCM en DSP ADPCM à 48 kHz ; null si le format n'est pas pris en charge. */
    static byte[] wave(byte[] raw) {
        if (raw.length < 12 || le32(raw,0)!=0x46464952 || le32(raw,8)!=0x45564157) return null;
        int fmtAt=-1, dataAt=-1, fmtSize=0, dataSize=0; byte[] stem=new byte[8];
        for (int p=12; p+8<=raw.length;) {
            int id=le32(raw,p), size=le32(raw,p+4); int body=p+8;
            // A negative or overrunning size is clamped to the bytes left. The next p then lands
            // at or past the end, which stops the walk.
            if (size < 0 || (long)body+size > raw.length) size = raw.length-body;
            if (id==0x20746d66) { fmtAt=body; fmtSize=size; }
            else if (id==0x61746164) { dataAt=body; dataSize=size; }
            else if (id==0x454d4974 && size >= 8) System.arraycopy(raw,body,stem,0,8);
            // Chunk bodies are padded to an even length, so an odd size skips one extra byte.
            p=body+size+(size&1);
        }
        if (fmtAt < 0 || dataAt < 0 || fmtSize < 16) return null;
        ByteBuffer f = ByteBuffer.wrap(raw, fmtAt, fmtSize).slice().order(ByteOrder.LITTLE_ENDIAN);
        int codec=f.getShort(0)&0xffff, ch=f.getShort(2)&0xffff, rate=f.getInt(4);
        int block=f.getShort(12)&0xffff, bits=f.getShort(14)&0xffff;
        if (ch < 1 || ch > 8 || rate <= 0) return null;

        short[][] pcm;
        if (codec == 2 && fmtSize >= 22) {
            int spb=f.getShort(18)&0xffff, coeffs=f.getShort(20)&0xffff;
            // Each block must at least hold the 7-byte per-channel header: a predictor index, a
            // delta and two history samples.
            if (coeffs < 1 || fmtSize < 22 + coeffs*4 || block < ch*7) return null;
            int[][] table=new int[coeffs][2];
            for (int i=0; i<coeffs; i++) { table[i][0]=f.getShort(22+i*4); table[i][1]=f.getShort(24+i*4); }
            pcm=msadpcm(raw,dataAt,dataSize,ch,block,spb,table);
        } else if (codec == 1 && bits == 16) {
            // Frames are interleaved 16-bit little-endian samples; for example, 2 channels and
            // 1000 bytes give 250 frames. Trailing odd bytes are dropped.
            pcm=new short[ch][dataSize/(ch*2)];
            for (int i=0; i<pcm[0].length; i++) for (int c=0; c<ch; c++) {
                int p=dataAt+(i*ch+c)*2; pcm[c][i]=(short)((raw[p]&0xff)|(raw[p+1]<<8));
            }
        } else return null;

        int len=pcm[0].length;
        if (rate != RATE && len > 0) {
            // For example, 22050 samples at 22050 Hz give 48000 output samples with step 0.459375.
            int out=(int)Math.round((double)len*RATE/rate);
            double step=(double)rate/RATE;
            for (int c=0; c<ch; c++) pcm[c]=resample(pcm[c], out, step);
            len=out;
        }
        return encode(pcm,len,stem);
    }

    /** Décode des blocs MS-ADPCM entrelacés en un tableau d'échantillons par canal. */
    static short[][] msadpcm(byte[] raw,int at,int size,int ch,int block,int spb,int[][] co) {
        // Each full block yields spb frames. A trailing partial block that still holds a header
        // adds 2 header frames plus 2 per data byte per channel; for example, mono with rem 20
        // gives (20-7)*2+2 = 28. The loop's b<=blocks also visits that partial block.
        int blocks=size/block, rem=size%block, frames=blocks*spb+(rem>=ch*7?(rem-ch*7)*2/ch+2:0);
        short[][] out=new short[ch][frames];
        int[] c=new int[ch],d=new int[ch],s1=new int[ch],s2=new int[ch]; int written=0;
        for (int b=0; b<=blocks && written<frames; b++) {
            int p=at+b*block, end=Math.min(at+size,p+block);
            if (end-p < ch*7) break;
            // An out-of-range predictor index is clamped to the last table entry.
            for (int i=0;i<ch;i++) c[i]=Math.min(co.length-1,raw[p+i]&0xff);
            p+=ch;
            for (int i=0;i<ch;i++,p+=2) d[i]=(short)((raw[p]&0xff)|(raw[p+1]<<8));
            for (int i=0;i<ch;i++,p+=2) s1[i]=(short)((raw[p]&0xff)|(raw[p+1]<<8));
            for (int i=0;i<ch;i++,p+=2) s2[i]=(short)((raw[p]&0xff)|(raw[p+1]<<8));
            // The header history is stored oldest first, so s2 is emitted before s1.
            for (int i=0;i<ch;i++) out[i][written]=(short)s2[i];
            if (written+1<frames) for (int i=0;i<ch;i++) out[i][written+1]=(short)s1[i];
            written+=2; int channel=0;
            // Nibbles are read high first, and successive nibbles rotate through the channels.
            // written advances only after every channel has received a sample.
            for (;p<end && written<frames;p++) for (int n=0;n<2 && written<frames;n++) {
                int q=((n==0)?raw[p]>>4:raw[p])&15; if (q>=8) q-=16;
                int pred=(s1[channel]*co[c[channel]][0]+s2[channel]*co[c[channel]][1])>>8;
                int sample=Math.max(-32768,Math.min(32767,pred+q*d[channel]));
                s2[channel]=s1[channel]; s1[channel]=sample;
                // q&15 maps a signed nibble back to its table slot; for example, -1 reads
                // ADAPT[15]. The delta never drops below 16.
                d[channel]=Math.max(16,(ADAPT[q&15]*d[channel])>>8);
                out[channel][written]=(short)sample;
                if (++channel==ch) { channel=0; written++; }
            }
        }
        return out;
    }

    /** Rééchantillonnage par interpolation cubique de Catmull-Rom. */
    static short[] resample(short[] in,int len,double step) {
        short[] out=new short[len]; int n=in.length;
        for (int i=0;i<len;i++){double pos=i*step; int j=(int)pos; double a=pos-j;
            // Neighbour indices are clamped to the array ends, so the first and last points repeat
            // instead of reading out of bounds.
            double p0=in[Math.max(0,Math.min(n-1,j-1))],p1=in[Math.min(n-1,j)],p2=in[Math.min(n-1,j+1)],p3=in[Math.min(n-1,j+2)];
            double y=((((p3-p0)*0.5+(p1-p2)*1.5)*a+(p0-2.5*p1+2.0*p2-p3*0.5))*a+(p2-p0)*0.5)*a+p1;
            out[i]=(short)Math.max(-32768,Math.min(32767,Math.round(y)));
        }
        return out;
    }

    static byte[] encode(short[][] input,int len,byte[] stem) {
        // Every 14 samples form one 8-byte frame: a filter/shift byte followed by 7 bytes of
        // nibbles.
        int ch=input.length,blocks=(len+13)/14,rem=len%14;
        // A partial last frame counts its header byte plus (rem+1)/2 data bytes; for example, len
        // 30 gives 2*8 + 1 + 1 = 18.
        int sectionData=rem==0?blocks*8:((rem+1)/2)+((blocks-1)*8+1);
        // Each channel's data area is rounded up to a multiple of 256 bytes. Headers take 28 bytes
        // plus 96 per channel.
        int stride=(blocks*8+255)&~255,header=28+ch*96;
        byte[] out=new byte[header+ch*stride]; ByteBuffer h=ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
        h.putInt(0,2); out[4]=(byte)ch; out[7]=1; h.putInt(8,sectionData).putFloat(12,len/(float)RATE);
        System.arraycopy(stem,0,out,16,8); h.putInt(24,RATE);
        for (int c=0;c<ch;c++) {
            int k=c*96;
            for (int j=0;j<8;j++){int o=k+28+j*4; h.putShort(o,COEF[j][0]).putShort(o+2,COEF[j][1]);}
            h.putInt(k+100,len).putInt(k+104,RATE).putInt(k+116,Math.max(0,len-1));
            frames(input[c],len,out,header+c*stride);
        }
        return out;
    }

    /** Encode chaque trame de 14 échantillons avec le filtre et le décalage qui minimisent l'erreur quadratique. */
    private static void frames(short[] pcm,int len,byte[] out,int at) {
        int a=0,b=0,block=0,bytes[]=new int[14],best[]=new int[14];
        for (int p=0;p<len;p+=14,block++) {
            int n=Math.min(14,len-p); long bestError=Long.MAX_VALUE;
            int filter=0,shift=0,history1=0,history2=0;
            for (int f=0;f<8;f++) {
                short c1=COEF[f][0],c2=COEF[f][1];
                int prev=a,prev2=b,scale=0;
                // The residual against the previous frame's history sets the scale. a and b are
                // advanced here, so they are restored before each trial.
                for (int i=0;i<n;i++){scale=Math.max(scale,Math.abs((pcm[p+i]*2048-(c1*a+c2*b))>>11)); b=a;a=pcm[p+i];}
                // For example, a scale of 50 gives highest 3, since 56 is the first 7<<h at or
                // above 50. Shifts 2 to 4 are then tried.
                int highest=0; while(highest<11&&(7<<highest)<scale) highest++;
                for (int sh=Math.max(0,highest-1);sh<=Math.min(11,highest+1);sh++) {
                    a=prev; b=prev2; long err=0;
                    // The loop stops early once err reaches the best so far, because that trial
                    // can no longer win.
                    for (int i=0;i<n&&err<bestError;i++){
                        int pred=c1*a+c2*b,target=pcm[p+i];
                        long step=2048L<<sh;
                        // The minus 1024 cancels the plus 1024 rounding inside decode.
                        long numerator=target*2048L-pred-1024L;
                        long quotient=Math.floorDiv(numerator+step/2,step);
                        int q=Math.max(-8,Math.min(7,(int)quotient));
                        // After clamping, the neighbouring nibble is tried as well, and kept if it
                        // decodes closer to the target.
                        int s=decode(q,sh,pred); if((q<7&&s<target)||(q>-8&&s>target)){int alt=q+(s<target?1:-1),altSample=decode(alt,sh,pred); if(Math.abs(altSample-target)<Math.abs(s-target)){s=altSample;q=alt;}}
                        bytes[i]=q;err+=(long)(s-target)*(s-target);b=a;a=s;
                    }
                    if(err<bestError){bestError=err;filter=f;shift=sh;System.arraycopy(bytes,0,best,0,n);history2=b;history1=a;}
                }
                a=prev; b=prev2;
            }
            int dst=at+block*8; out[dst]=(byte)((filter<<4)|shift);
            for(int i=0;i<14;i++){int q=i<n?(best[i]&15):0; if((i&1)==0)out[dst+1+i/2]=(byte)(q<<4); else out[dst+1+i/2]|=(byte)q;}
            // The next frame predicts from the decoded samples of the chosen trial, the same
            // history a decoder will have.
            a=history1;b=history2;
        }
    }
    /**
     * Rebuilds a sample from its nibble; for example, q 3, shift 2 and pred 0 give
     * (24576+1024)>>11 = 12.
     */
    static int decode(int q,int sh,int pred){return Math.max(-32768,Math.min(32767,(((q<<sh)<<11)+1024+pred)>>11));}
    /**
     * Reads a little-endian 32-bit value, letting the top byte's sign carry into the result.
     */
    private static int le32(byte[] d,int p){return (d[p]&0xff)|((d[p+1]&0xff)<<8)|((d[p+2]&0xff)<<16)|(d[p+3]<<24);}
}
