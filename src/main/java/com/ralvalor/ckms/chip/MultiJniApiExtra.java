/*
 * Wraps chip-side RSA and SM2 operations reached through a JarJniApiProxy, turning a container
 * number and a certificate type of 1 or 2 into the two-byte key file ids that the proxy calls
 * take. Each method maps the type, derives an id with Arithmetic.convertToFid and, in every method
 * except rsaPubKeyCalc, verifies the PIN for the given role first, returning the proxy's nonzero
 * code unchanged if that fails. The RSA pair works on 128-byte blocks: shorter inputs are wrapped
 * in PKCS#1 v1.5 style padding before the chip call, and a result carrying the opposite padding
 * type is stripped back to its payload. The class holds no state, so each call stands alone, and
 * results come back through the caller's output array and a one-element length array.
 */
package com.ralvalor.ckms.chip;

import java.security.SecureRandom;

import com.ralvalor.multichip.jniapi.JarJniApiProxy;
import com.ralvalor.safekeyjar.util.Arithmetic;

public  class MultiJniApiExtra {
	
    /**
     * Uses the container's private key. Type 1 selects file code 4 and type 2 selects code 7; any
     * other type returns -10008 before the PIN is tried. pDataOut must hold the returned length,
     * or the final copy throws IndexOutOfBoundsException.
     */
    public  int rsaPriKeyCalc(JarJniApiProxy proxy, String pin ,int role,byte[] pDataIn, byte[] pDataOut, int[] outLen
            ,int containNo,int certType)
    {
        byte[] prikeyId = new byte[2];
        if(certType == 1){
            certType = 4;
        }else if(certType == 2){
            certType = 7;
        }else{
            return  -10008;
        }
        prikeyId = Arithmetic.convertToFid(containNo,certType);
        byte[] tempDataIn = new byte[128];
        byte[] tempDataOut = new byte[128];
        int[] tempOutLen = new int[1];
        
        // The PIN must verify before the private key is used; a failed check returns its code
        // without touching the chip key.
        int ret = proxy.VerifyPIN(role, pin.getBytes(), pin.getBytes().length);
        if(ret != 0)
        {
            return ret;
        }
       int inLen = pDataIn.length;
       if (inLen < 128)
       {
           // Fills a 128-byte block as 00 01, padLen bytes of 0xFF, 00, then the data, so padLen +
           // 3 + inLen is 128; with 20 input bytes padLen is 105. An input of 126 or 127 bytes
           // leaves no room for the padding and returns -10008.
           int padLen = 125 - inLen;
           if (padLen < 0)
           {
               return -10008;
           }
           tempDataIn[0] = 0x00;
           tempDataIn[1] = 0x01;
           for(int i = 2; i < 2+padLen;i++)
           {
               tempDataIn[i]= (byte)0xFF;
           }
           tempDataIn[2+padLen] =0x00;
           System.arraycopy(pDataIn, 0, tempDataIn, 3+padLen, inLen);
           ret =  proxy.RSAPriKeyCalc(prikeyId, tempDataIn, tempDataIn.length, tempDataOut, tempOutLen);
       }else
       {
           // Inputs of 128 bytes or more go to the chip unpadded, with no further length check
           // here.
           ret = proxy.RSAPriKeyCalc(prikeyId, pDataIn, pDataIn.length, tempDataOut, tempOutLen);
       }
       
       if (ret == 0)
       {//检测解密结果格式是否正确
           boolean pkcs1padding= false;
           // A 128-byte result starting 00 02 is read as a type 2 block: the scan stops at the
           // first zero after the filler, and the bytes after that zero become the output. With
           // the zero at index 107, outLen is 128 - 108 = 20.
           if ((tempOutLen[0] == 128) && (tempDataOut[0] == 0x00) && (tempDataOut[1] == 0x02) )
           {
               int i ;
               for (i = 2; i < 128; i++)
               {
                   if (0x00 == tempDataOut[i])
                   {
                       break;
                   }
               }
               //如果没有查找到0x00，表明解密结果就是原消息的too long
               if (128 != i)
               {
                   outLen[0] = tempOutLen[0] - (i+1);
                   System.arraycopy(tempDataOut, i+1, pDataOut, 0, outLen[0]);
                   pkcs1padding = true;
               }
           }
            // Any other result, including a 00 02 block with no zero separator, is returned whole
            // with the chip's own length.
            if (!pkcs1padding)
            {
                outLen[0] = tempOutLen[0];
                System.arraycopy(tempDataOut, 0, pDataOut, 0, outLen[0]);
            }

       }
                    
        return ret ;
    }
	
    
    /**
     * Uses the container's public key, with type 1 mapping to code 3 and type 2 to code 6; unlike
     * the private-key path, it checks no PIN.
     */
    public int rsaPubKeyCalc(JarJniApiProxy proxy, byte[] pDataIn, byte[] pDataOut, int[] outLen
            ,int containNo,int certType)
    {
        byte[] pubkeyId = new byte[2];
        if(certType == 1){
            certType = 3;
        }else if(certType == 2){
            certType = 6;
        }else{
            return  -10008;
        }
        pubkeyId = Arithmetic.convertToFid(containNo,certType);
        byte[] tempDataIn = new byte[128];
        byte[] tempDataOut = new byte[128];
        int[] tempOutLen = new int[1];
        boolean pkcs1padding;
        int ret = -1;  
        
        int inLen = 0;
        int padLen = 0;
    inLen = pDataIn.length;
    if (inLen < 128)
    {
        // Type 2 padding: the filler is random in 1..254, so it can never contain the zero byte
        // that marks where the data starts. 126 or 127 bytes leave no room for it: -10008.
        padLen = 125 - inLen;
        if (padLen < 0)
        {
            return -10008;
        }
        tempDataIn[0] = 0x00;
        tempDataIn[1] = 0x02;
        // A new SecureRandom fills each call's padding, so padding the same input twice gives
        // different blocks.
        SecureRandom random = new SecureRandom();
        for(int i = 2; i < 2 + padLen;i++)
        {
            tempDataIn[i]= (byte)(random.nextInt(254)+1);
        }
        tempDataIn[2+padLen] = 0x00;
        System.arraycopy(pDataIn, 0, tempDataIn, 3+padLen, inLen);
        // The padded block's full 128 bytes are sent, not inLen.
        ret = proxy.RSAPubKeyCalc(pubkeyId, null,
                tempDataIn, 128, tempDataOut, tempOutLen);
    }else
    {
        ret = proxy.RSAPubKeyCalc(pubkeyId, null,
                pDataIn, pDataIn.length, tempDataOut, tempOutLen);
    }

       if (ret == 0)
       {
          //检测解密结果格式是否正确
           pkcs1padding = false;
           // This is the mirror of the private-key check: a result starting 00 01 is unpadded in
           // the same way. Here pkcs1padding is set inside the loop, only when a separator zero
           // turns up.
           if ((tempOutLen[0] == 128) && (tempDataOut[0] == 0x00) && (tempDataOut[1] == 0x01) )
           {
               int i = 0;
               for (i = 2; i < 128; i++)
               {
                   if (0x00 == tempDataOut[i])
                   {
                       pkcs1padding = true;
                       break;
                   }
               }
               //如果没有查找到0x00，表明解密结果就是原消息的too long
               if (128 != i)
               {
                   outLen[0] = tempOutLen[0] - (i+1);
                   System.arraycopy(tempDataOut, i+1, pDataOut, 0, outLen[0]);
               }
           }
            if (!pkcs1padding)
            {
                outLen[0] = tempOutLen[0];
                System.arraycopy(tempDataOut, 0, pDataOut, 0, outLen[0]);
            }
       }
      return ret;
    }
	
	
	/**
	 * Type 1 maps to code 2 and type 2 to code 5; anything else returns -10005. The proxy is
	 * called only if the PIN check returns 0.
	 */
	public int  sm2Encrypt(JarJniApiProxy proxy,int role,String pin ,int containNo,int certType,byte[] dataIn, int inLen, byte[] dataOut,int[] outLen)
	{
        byte[] pubfid =new byte[2];
        if(certType == 1){
            certType = 2;
        }else if(certType == 2){
            certType = 5;
        }else{
            return  -10005;
        }
        byte[] certId = Arithmetic.convertToFid(containNo,certType);
        // The high byte of the derived id is replaced by zero, and the public key id is the low
        // byte plus one. A low byte of 0x12 gives 00 13, and the byte cast wraps 0xFF around to
        // 0x00.
        pubfid[0] = 0x00;
        pubfid[1] = (byte)(certId[1]+1);  
	    int ret =  proxy.VerifyPIN(role, pin.getBytes(), pin.getBytes().length);

	    if (ret == 0)
	    {
	    	ret = proxy.SM2Encrypt(pubfid, null, dataIn, inLen, dataOut, outLen);
	    }
	    return ret;
    }
	
	public int sm2Decrypt(JarJniApiProxy proxy,int role,String pin ,int containNo,int certType, byte[] dataIn, int inLen, byte[] dataOut,int[] outLen)
	{
	    byte[] prifid =new byte[2];
	    
        if(certType == 1){
            certType = 2;
        }else if(certType == 2){
            certType = 5;
        }else{
            return  -10005;
        }
        byte[] certId = Arithmetic.convertToFid(containNo,certType);
	    // The private key id is the low byte plus two, so 0x12 gives 00 14.
	    prifid[0] = 0x00;
        prifid[1] = (byte)(certId[1]+2);  
	    int ret =  proxy.VerifyPIN(role, pin.getBytes(), pin.getBytes().length);
	    if (ret == 0)
	    {
	    	ret = proxy.SM2Decrypt(prifid, dataIn, inLen, dataOut, outLen);
	    }
	    
	    return ret;
	}
	
	/**
	 * Verifies against the public key id built as in sm2Encrypt. dataType is passed to the proxy
	 * unchanged, and the proxy's return code is the result.
	 */
	public int sm2SignVerify(JarJniApiProxy proxy,int role,String pin , int containNo,int certType, int dataType, byte[] dataIn, int inLen, byte[] signatureData)
	{

	    byte[] pubfid = new byte[2];
	    if(certType == 1){
            certType = 2;
        }else if(certType == 2){
            certType = 5;
        }else{
            return  -10005;
        }
        byte[] certId = Arithmetic.convertToFid(containNo,certType);
        pubfid[0] = 0x00;
        pubfid[1] = (byte)(certId[1]+1);  
	    int ret = proxy.VerifyPIN(role, pin.getBytes(), pin.getBytes().length);
	    if (ret == 0)
	    {
	    	ret = proxy.SM2SignVerify(pubfid, dataType, null, dataIn, inLen, signatureData);
	    }
	    return ret;
	}
	
	public int sm2Sign(JarJniApiProxy proxy,int role,String pin ,int containNo,int certType, int dataType, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen)
	{
	    byte[] pubfid = new byte[2];
        byte[] prifid = new byte[2];
        if(certType == 1){
            certType = 2;
        }else if(certType == 2){
            certType = 5;
        }else{
            return  -10005;
        }
        byte[] certId = Arithmetic.convertToFid(containNo,certType);
        // Signing hands the chip both ids from the same container: the public one at the low byte
        // plus one and the private one at plus two.
        pubfid[0] = 0x00;
        pubfid[1] = (byte)(certId[1]+1);
        prifid[0] = 0x00;
        prifid[1] = (byte)(certId[1]+2);  
        
	    
	    int ret = proxy.VerifyPIN(role, pin.getBytes(), pin.getBytes().length);
	    if (ret == 0)
	    {
	    	ret = proxy.SM2Sign(pubfid, prifid, dataType, dataIn, inLen, dataOut, outLen);
	    }
	    return ret;
	}
}
