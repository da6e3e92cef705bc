/*
 * Decrypts a buffer in place and returns the same array: each byte is XORed with bits 20 to 27 of
 * a 32-bit state stepped as A1*(state%M1)+C1. M1 must be set nonzero first, or the modulo throws
 * ArithmeticException.
 */
package com.obnoria.rollcall.todaysign;

public class Encrypt809 {
	
	private long M1=0;
	private long A1=0;
	private long C1=0;
	
	public Encrypt809(){}
	
	public Encrypt809(long myM1,long myA1,long myC1){
		M1=myM1;
		A1=myA1;
		C1=myC1;
	}
	public byte[] decryption(long ekey, byte[] msgbuf) { 
		if(ekey==0)ekey=1;
		// linear congruential keystream XORed over the buffer
        for (int i = 0; i < msgbuf.length; i++){
        	ekey=(A1*(ekey%M1)+C1)&0xffffffffL;
        	msgbuf[i] ^= (byte)((ekey >> 20) & 0xff);
        }
		return msgbuf;
	}
	
	public void setEncryptProperties(long myM1,long myA1,long myC1){
		M1=myM1;
		A1=myA1;
		C1=myC1;
	}

}
