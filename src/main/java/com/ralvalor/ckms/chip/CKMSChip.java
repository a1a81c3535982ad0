/*
 * Exposes one security chip through a single object: init first probes the TF card and, if it is
 * absent, scans the other chips through the multi-chip JNI manager, binding the result into the
 * shared CardOperate instance. Each public crypto, certificate or PIN method calls judgeIsInit,
 * which re-runs a synchronous init under the class lock when nothing is bound, then forwards to
 * CardOperate. CardOperate sends each call to the TF card when one is set, otherwise to the chip
 * proxy, and returns -97 when neither exists. A Context must first be stored through init or
 * setContext; without one the public wrappers return -10000.
 */
package com.ralvalor.ckms.chip;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;
import com.ralvalor.multi.unitepin.jar.MultiChipUnitePinManager;
import com.ralvalor.multichip.jniapi.JarJniApiProxy;
import com.ralvalor.multichip.jniapi.JarMultiJniApiCCManager;
import com.ralvalor.multichip.jniapi.JarMultiJniApiManager;
import com.ralvalor.multichip.param.JniApiParam;
import com.ralvalor.safekeyjar.Base64.Base64;
import com.ralvalor.safekeyjar.XDJASafeTF;
import com.ralvalor.safekeyjar.util.Arithmetic;
import com.ralvalor.safekeyjar.util.StringResult;
import com.ralvalor.unitepin.UnitePinManager;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide singleton, so every caller shares the stored context, the background executor and
 * the bound card held in operate.
 */
public class CKMSChip {
	private static CKMSChip instance;
	private CKMSChip(){
		
	}
	/**
	 * Double-checked creation: the outer test skips the lock once the instance exists, and the
	 * inner test under the CKMSChip.class lock keeps two racing threads from each constructing
	 * one.
	 */
	public static CKMSChip getInstance(){
		if (instance == null) {
            synchronized (CKMSChip.class) {
                if (instance == null) {
                    instance = new CKMSChip();
                }
            }
        }
        return instance;
	}
	private Context context;
	/**
	 * Stores a context without probing any card and returns -10000 on null, 0 otherwise; the card
	 * is then bound lazily by judgeIsInit on the first wrapper call.
	 */
	public int setContext(Context context){
		if (context == null) {
            return -10000;  
		}
		// The application context is kept when available, falling back to the given one only when
		// getApplicationContext yields null.
		this.context = context.getApplicationContext();
		if(this.context==null){
			this.context = context;
		}
		return 0;
	}
	/**
	 * 仅初始化当前插着的卡：TF卡 或 其他芯片
	 */
	public int init(Context context, Boolean... sync) {
		// A null context returns -10000 before any state changes.
		if (null == context) {
			return -10000;
		}
		this.context = context.getApplicationContext();
		if(this.context==null){
			this.context = context;
		}
		// Both the TF helper and UnitePinManager are initialised on every call, even when no TF
		// card turns up, because CardOperate's TF branches for PIN checks go through
		// UnitePinManager.
		XDJASafeTF.getInstance().init(this.context);
		UnitePinManager.getInstance().init(this.context);
		// A result of 0 means a TF card is present; it is bound and the other chips are not
		// scanned.
		int ret_tf = XDJASafeTF.getInstance().detectSafeCard();
		Log.w("GetAll", "ckms detect tf,chip ret: " + ret_tf);
		if (ret_tf == 0) { 
			operate.setXdjaSafeTF(XDJASafeTF.getInstance());
		} else {
			// Only an explicit false runs the scan in the background; no argument, null or true
			// scans synchronously. Example: with no TF card, init(ctx) blocks on
			// initOtherChipManager and returns its code, while init(ctx, false) returns 0 at once.
			if (sync != null && sync.length > 0 && !sync[0]) {
				// 只要异步初始化其他卡片 就全部是成功 异步处理异常
				StartInitOtherChipThread();
				ret_tf = 0;
			} else {
				// 同步初始化其他卡片的情况下 要返回真实值
				ret_tf = initOtherChipManager();
				Log.w("GetAll", "ckms initOper ret: " + ret_tf);
			}
		}
		Log.w("GetAll", "ckms init end: ");
		return ret_tf;
	}
	/**
	 * 异步线程池
	 */
	private ExecutorService initExecutor=Executors.newSingleThreadExecutor();
	/**
	 * 异步开始
	 */
	void StartInitOtherChipThread(){
		initExecutor.execute(new InitOtherChipRunnable());
	}
	/**
	 * 异步处理
	 */
	class InitOtherChipRunnable implements Runnable {
	    
		@Override
		public void run() {
			// Takes the same class lock as reInit and skips the scan if a card was bound
			// meanwhile, so a background scan and a synchronous re-init do not both bind a proxy.
			synchronized (CKMSChip.class) {
				if (operate.getProxy() == null && operate.getXdjaSafeTF() == null) {
					initOtherChipManager();
				}
			}
		}
		
	}
	/**
	 * 初始化其他芯片
	 */
	private int initOtherChipManager(){
		// Stays -1 unless some chip's make call succeeds; that -1 is also what a failed getAll or
		// a list with no matching chip type returns.
		int ret_other = -1;
		  // 初始化非TF卡的芯片
        Log.w("GetAll", "CKMS getMultiJniApi start: ");
        Pair<Integer, List<JniApiParam>> resultPair = JarMultiJniApiManager.getInstance().getAll(context);
        // Only a getAll code of 0 is used; any other code leaves the result at -1.
        if (resultPair.first == 0) { // 获取到所有芯片参数
        	List<JniApiParam> chipList = resultPair.second;
        	for (JniApiParam chip:chipList) {
        		// 类型4的芯片可被后面的类型8覆盖，类型8一经找到即返回
        		if (chip.chipType == TYPE_BLUEKEY) {
        			Pair<Integer, JarJniApiProxy> landuoPair = JarMultiJniApiManager.getInstance().make(context, chip.cardId);
        			if (landuoPair.first == 0) {
        				operate.setProxy(landuoPair.second);
        				ret_other = 0;
        			}
        		} else if (chip.chipType == TYPE_COVERKEY){	
        			Pair<Integer, JarJniApiProxy> CCPair = JarMultiJniApiManager.getInstance().make(context, chip.cardId);
        			if (CCPair.first == 0) {
        				operate.setProxy(CCPair.second);
        				ret_other = 0;
        			}
        			// Returns at the first type-8 chip even when its make call fails, so later
        			// chips are not tried; the value is then 0 only if an earlier type-4 chip was
        			// bound.
        			return ret_other;
        		}
        		
        	}
        }
		return ret_other;
	}
	/**
	 * Codes returned by getType; TYPE_COVERKEY and TYPE_BLUEKEY also double as the chipType values
	 * matched during the scan.
	 */
	public static final int TYPE_NULL = -1;
	public static final int TYPE_COVERKEY=8;
	public static final int TYPE_BLUEKEY = 4;
	public static final int TYPE_NOT_BLUEKEY = 3;
	/**
	 * 未调init  检测一下
	 * @param context
	 * @return int
	 */
	public int getType(Context context){
		// Initialises only when no context was ever stored; with a stored context and nothing
		// bound, no retry happens here and the result falls through to TYPE_NULL.
		if (this.context == null) {
			if (context == null) {
				return -10000;
			}
			init(context);
		}
		// A bound TF card is reported as TYPE_NOT_BLUEKEY without being queried.
		if (operate.getXdjaSafeTF() != null) {
			return TYPE_NOT_BLUEKEY;
		} else if (operate.getProxy() != null) { // 调用接口
			// For a proxy the type comes from the device's cardtype field; a GetDevInfo failure or
			// any cardtype outside the listed values yields TYPE_NULL.
			XDJA_DEVINFO devInfo = new XDJA_DEVINFO();
			int ret = operate.getProxy().GetDevInfo(devInfo);
			if (ret != 0) {
				return TYPE_NULL;
			}
			if (devInfo.cardtype == 1536) {
				return TYPE_COVERKEY;
			} else if (devInfo.cardtype == 1792) {
				return TYPE_BLUEKEY;
			} else if (devInfo.cardtype == 512 || 
					devInfo.cardtype == 531
					|| devInfo.cardtype == 535) {
				return TYPE_NOT_BLUEKEY;
			} 
				
		} 
		return TYPE_NULL;
	}
	/**
	 * Like every public wrapper here, returns -10000 when no context is stored or a re-init binds
	 * nothing, otherwise the chip's own result code.
	 */
	public int GetPinTryCount( int pinRole) {
		if (!judgeIsInit()) {
			return -10000;
		}
		return operate.GetPinTryCount(pinRole);
	}
	@Deprecated
	public StringResult getSafeCardID( ) {
		if (!judgeIsInit()) {
			return new StringResult(-10000, "");
		}
		int ret;
		XDJA_DEVINFO devInfo = new XDJA_DEVINFO();
		String cardId = "";

		ret = operate.GetDevInfo(devInfo);
		if ( ret == 0 ) {
			// The ID is the first 32 bytes of devInfo.cardid, decoded with the platform default
			// charset; on failure the string stays empty and the chip's code is returned.
			cardId = new String(devInfo.cardid, 0, 32);
		}

		return new StringResult(ret, cardId);
	}
	@Deprecated
	public StringResult getSafeCardSn( int containNo, int certType ) {
		if (!judgeIsInit()) {
			return new StringResult(-10000, "");
		}
		int ret;
		int fid;
		byte[] certId;
		// Fixed 2048-byte buffer; ReadCert reports the real certificate length in certLen[0].
		byte[] certBuf = new byte[2048];
		int[] certLen = new int[2];

		// certType 1 maps to file index 2 and certType 2 to index 5; any other value returns
		// -10005 before the card is touched.
		if ( certType == 1 ) {
			fid = 2;
		}
		else if ( certType == 2 ) {
			fid = 5;
		}
		else {
			return new StringResult(-10005, "");
		}
		// The container number and file index are combined into the certificate file ID passed to
		// ReadCert.
		certId = Arithmetic.convertToFid(containNo, fid);

		ret = operate.ReadCert(certId, certBuf, certLen);
		if ( ret != 0 ) {
			return new StringResult(ret, "");
		}

		// When the bytes cannot be parsed as a certificate the result is -10004.
		X509Certificate x509Cert = Arithmetic.getX509Certificate( certBuf, certLen[0] );
		if ( x509Cert != null ) {
			String stringCertSn = "";

			// The serial's BigInteger.toByteArray bytes overwrite the start of certBuf and are
			// hex-encoded as two lowercase digits per byte; e.g. serial 255 gives bytes 00 ff and
			// the string 00ff.
			byte[] certSn = x509Cert.getSerialNumber().toByteArray();
			System.arraycopy(certSn, 0, certBuf, 0, certSn.length);
			certLen[0] = certSn.length;

			for ( int i = 0; i < certLen[0]; i++ ) {
				stringCertSn += String.format("%02x", certBuf[i]);
			}
			return new StringResult(ret, stringCertSn);
		}
		else {
			return new StringResult(-10004, "");
		}
	}
	public int SM2Sign(int role,String pin,int containNo, int certType,int dataType, byte []dataIn, int inLen, byte []dataOut, int []outLen ) {
		if (!judgeIsInit()) {
			return -10000;
		}
		int ret;	
		byte[] certId;
		byte[] pubfid = new byte[2];
		byte[] prifid = new byte[2];
		// Same certType mapping as getSafeCardSn, with the parameter reused to hold the file
		// index.
		if ( certType == 1 ) {
			certType = 2;
		}
		else if ( certType == 2 ) {
			certType = 5;
		}
		else {
			return -10005;
		}
		certId = Arithmetic.convertToFid(containNo, certType);
		// Key file IDs derive from the certificate ID: first byte 0, second byte the certificate's
		// second byte plus 1 for the public key and plus 2 for the private key. Example: certId[1]
		// of 0x12 gives pubfid {0,0x13} and prifid {0,0x14}; the byte cast wraps past 0x7F.
		pubfid[0] = 0;
		pubfid[1] = (byte) ( certId[1] + 1 );
		prifid[0] = 0;
		prifid[1] = (byte) ( certId[1] + 2 );
		//签名
		// 1. 确定第一次签名
		ret = operate.SM2Sign(pubfid, prifid, dataType, dataIn, inLen, dataOut, outLen); 
		// 2. 如果需要验证，在认证一次
		if( ret == -15 ) {
			// The PIN is verified once and the sign retried once; a failed verification returns
			// its own code. pin must be non-null here, and its bytes use the platform default
			// charset.
			ret=operate.VerifyPIN(role, pin.getBytes(),  pin.getBytes().length);
			if (ret == 0)
				// 3. 再次签名
				ret = operate.SM2Sign(pubfid, prifid, dataType, dataIn, inLen, dataOut, outLen);

		}
		return ret;
	}
	public int SM2SignVerify(int role,String pin,int containNo, int certType, int dataType, byte []dataIn, int inLen, byte [] signatureData ) {
		if (!judgeIsInit()) {
			return -10000;
		}
		int ret;		 
		byte[] certId;
		byte[] pubfid = new byte[2];
		if ( certType == 1 ) {
			certType = 2;
		}
		else if ( certType == 2 ) {
			certType = 5;
		}
		else {
			return -10005;
		}
		// Only the public key file (certificate ID second byte plus 1) is needed, and null is
		// passed for the explicit public key argument.
		certId = Arithmetic.convertToFid(containNo, certType);
		pubfid[0] = 0;
		pubfid[1] = (byte) ( certId[1] + 1 );
		// 验签
		// 1.确定第一次验签 
		ret = operate.SM2SignVerify(pubfid, dataType, null, dataIn, inLen, signatureData);
		// Same pattern as SM2Sign: on -15, verify the PIN, then retry the verification once only
		// if that succeeded.
		if ( ret == -15 ) {
			ret=operate.VerifyPIN(role, pin.getBytes(),  pin.getBytes().length);
			if (ret == 0)
				ret = operate.SM2SignVerify(pubfid, dataType, null, dataIn, inLen, signatureData);
		}
		return ret;
	}
	
	/**
	 * 散列运算
	 * @param dataIn
	 * @param inLen
	 * @param dataOut
	 * @return
	 */
	public int SM3(byte []dataIn, int inLen, byte []dataOut) {
		if (!judgeIsInit()) {
			return -10000;
		}
		// Hashing runs on whichever card is bound; the result code is the chip's own.
		return operate.SM3(dataIn, inLen, dataOut);
	}
	/*
	 * Name:		SM1KEY 
	 * Description:	SM1加解密
	 * Parameters:
	 * 	@param		tmpKey				: 临时密钥
	 *  @param		dataIn[IN]			: 要加解密的数据
	 *  @param		inLen[IN]			: 数据的长度
	 *  @param		flag[IN]			: 加解密标志
	 *  @param		dataOut[OUT] 		: 输出结果
	 *  @param		IV[IN/OUT]			: IV向量
	 */
	public int SM1KEY( byte []tmpKey, byte[] dataIn, int inLen,  int flag, byte[] dataOut, byte[] IV ) {
		if (!judgeIsInit()) {
			return -10000;
		}
		// tmpKey, IV and the flag go to the bound card unchanged.
		return operate.SM1KEY(tmpKey, dataIn, inLen, flag, dataOut, IV);
	}

	/*
	 * Name:		SM1 
	 * Description:	SM1加解密
	 * Parameters:
	 *  @param		dataIn[IN]			: 要加解密的数据
	 *  @param		inLen[IN]			: 数据的长度
	 *  @param		flag[IN]			: 加解密标志
	 *  @param		dataOut[OUT]		: 输出结果
	 *  @param		kID[IN]				: KEK ID
	 *  @param		IV[IN/OUT]			: IV向量
	 */
	public int SM1( byte[] dataIn, int inLen,  int flag, byte[] dataOut, byte kID, byte[] IV ) {
		if (!judgeIsInit()) {
			return -10000;
		}
		// kID selects a key held on the card rather than a key supplied by the caller.
		return operate.SM1(dataIn, inLen, flag, dataOut, kID, IV);
	}

	/*
	 * Name:		GetActivateState 
	 * Description:	获取卡的激活状态
	 */
	public int GetActivateState( ) {
		if (!judgeIsInit()) {
			return -10000;
		}
		// The activation state code comes straight from the bound card.
		return operate.GetActivateState();
	}

	/*
	 * Name:		ActivateCardByURL 
	 * Description:	通过命令激活卡
	 * Parameters:
	 * 	@param		url[IN]				: 下发的命令地址
	 */
	public int ActivateCardByURL( String url ) {
		if (!judgeIsInit()) {
			return -10000;
		}
		return operate.ActivateCardByURL(url);
	}
	/*
	 * Name:		GenSM2KeyPair 
	 * Description:	生成SM2密钥对
	 * Parameters:
	 * 	@param		pubfid[IN]			: 公钥文件ID
	 * 	@param		prifid[IN]			: 私钥文件ID
	 * 	@param		pubkey[OUT]			: 公钥
	 * 	@param		prikey[OUT]			: 私钥
	 */
	public int GenSM2KeyPair(byte[] pubfid, byte[] prifid, XDJA_SM2_PUBKEY pubkey, XDJA_SM2_PRIKEY prikey) {
		if (!judgeIsInit()) {
			return -10000;
		}
		// The file IDs are passed as given, unlike SM2Sign, which derives them from a container
		// number.
		return operate.GenSM2KeyPair(pubfid, prifid, pubkey, prikey);
	}

	/**
	 * 获取安全卡证书
	 * Name:		getSafeCardCertification
	 * Description:	获取安全卡证书
	 * Parameters:
	 *  @param		containNo[IN]		: 证书容器号
	 *  @param		certType[IN]		: 证书类型
	 */
	public StringResult getSafeCardCertification(int containNo, int certType) {
		if (!judgeIsInit()) {
			return new StringResult(-10000, "");
		}
		int ret;
		int fid;
		byte[] certId;
		// Same certType mapping and 2048-byte buffer as getSafeCardSn.
		byte[] certBuf = new byte[2048];
		int[] certLen = new int[2];
		String stringCertContent = "";

		if ( certType == 1 ) {
			fid = 2;
		}
		else if ( certType == 2 ) {
			fid = 5;
		}
		else {
			return new StringResult(-10005, "");
		}
		certId = Arithmetic.convertToFid(containNo, fid);
		ret = operate.ReadCert(certId, certBuf, certLen);
		if ( ret != 0 ) {
			return new StringResult(ret, "");
		}
		//base64编码获取证书
		stringCertContent = Base64.encodeBytes(certBuf, 0, certLen[0], Base64.DONT_BREAK_LINES);
		return new StringResult(ret, stringCertContent);
	}
	public int GetDevInfo(XDJA_DEVINFO devInfo) {
		if (!judgeIsInit()) {
			return -10000;
		}
		return operate.GetDevInfo(devInfo);
	}
	public int detectSafeCard(){
		if (!judgeIsInit()) {
			return -10000;
		}
		XDJA_DEVINFO devInfo = new XDJA_DEVINFO();
		// Presence is reported as the GetDevInfo code and the info itself is discarded; 0 means
		// the bound chip answered.
		return GetDevInfo(devInfo);
	}
	public int VerifyPIN( int pinRole, byte []pin, int pinLen) {
		if (!judgeIsInit()) {
			return -10000;
		}
		return operate.VerifyPIN(pinRole, pin, pinLen);
	}
	public int ChangePIN( int pinRole, byte []oldPin, int oldLen, byte[] newPin, int newLen )  {
		if (!judgeIsInit()) {
			return -10000;
		}
		return operate.ChangePIN(pinRole, oldPin,  oldLen,  newPin,  newLen);
	}
    /**
     * 获取 pin（ca\统一口令）
     * @param role
     * @param pin
     * @return == 0 success
     */
	public int uniteGetPin(int role, String []pin) {
		// The PIN is written to pin[0]; CardOperate returns -20003 for a missing array and -20006
		// for other failures.
		if (!judgeIsInit()) {
			return -10000;
		}
		return operate.uniteGetPin(role, pin);
	}
	//专给卡操作的 外来读写的时候不能使用这个函数
    public int SM4ForCoverKey( byte[] dataIn, int dataLen,  int flag, byte[] dataOut, byte kID, byte[] IV ) {
    	if (!judgeIsInit()) {
            return -10000;
        }
    	return operate.SM4ForCoverKey(dataIn, dataLen, flag, dataOut, kID, IV);
    }
    /**
     * The bound-card state: set by init or initOtherChipManager, read by every wrapper, and tested
     * by judgeIsInit, reInit and the background scan.
     */
    private CardOperate operate = new CardOperate();

    /**
     * Dispatcher whose methods first call judge, which may re-run init, then test the TF card
     * before the proxy, so a bound TF card shadows any proxy.
     */
    class CardOperate {
        // 外部接入TF卡实例
        private XDJASafeTF xdjaSafeTF;
        // 外部接入多芯片底层接口
        private JarJniApiProxy proxy;

        public JarJniApiProxy getProxy() {
            return proxy;
        }

        public void setProxy(JarJniApiProxy proxy) {
            this.proxy = proxy;
        }

        public XDJASafeTF getXdjaSafeTF() {
            return xdjaSafeTF;
        }

        public void setXdjaSafeTF(XDJASafeTF xdjaSafeTF) {
            this.xdjaSafeTF = xdjaSafeTF;
        }

        public int GetPinTryCount(int pinRole) {
			if (!judge()) {
				return -97;
			}
			if (xdjaSafeTF != null) {
				return xdjaSafeTF.GetPinTryCount(pinRole);
			} else if (proxy != null) {
				return proxy.GetPinTryCount(pinRole);
			}
			return -97;
        }
        public int GetDevInfo(XDJA_DEVINFO devInfo) {
			if (!judge()) {
				return -97;
			}
			if (xdjaSafeTF != null) {
				return xdjaSafeTF.GetDevInfo(devInfo);
			} else if (proxy != null) {
				return proxy.GetDevInfo(devInfo);
			}
			return -97;
        }
        public int ReadCert(byte[] fid, byte[] certBuf, int[] certLen) {
			if (!judge()) {
				return -97;
			}
			if (xdjaSafeTF != null) {
				return xdjaSafeTF.ReadCert(fid, certBuf, certLen);
			} else if (proxy != null) {
				return proxy.ReadCert(fid, certBuf, certLen);
			}
			return -97;
        }
        public int SM2Sign(byte[] pubfid, byte[] prifid, int dataType, byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
			if (!judge()) {
				return -97;
			}
			if (xdjaSafeTF != null) {
				return xdjaSafeTF.SM2Sign(pubfid, prifid, dataType, dataIn, inLen, dataOut, outLen);
			} else if (proxy != null) {
				return proxy.SM2Sign(pubfid, prifid, dataType, dataIn, inLen, dataOut, outLen);
			}
			return -97;
        }
        public int SM2SignVerify(byte[] pubfid, int dataType, XDJA_SM2_PUBKEY pubkey, byte[] dataIn, int inLen, byte[] signatureData) {
			if (!judge()) {
				return -97;
			}
			if (xdjaSafeTF != null) {
				return xdjaSafeTF.SM2SignVerify(pubfid, dataType, pubkey, dataIn, inLen, signatureData);
			} else if (proxy != null) {
				return proxy.SM2SignVerify(pubfid, dataType, pubkey, dataIn, inLen, signatureData);
			}
			return -97;
        }
        public int VerifyPIN(int pinRole, byte []pin, int pinLen) {
			if (!judge()) {
				return -97;
			}
			
			if (xdjaSafeTF != null) {
				// On the TF card, the PIN bytes become a String (default charset) for
				// UnitePinManager and pinLen is unused; the proxy path passes the raw bytes and
				// length.
				return UnitePinManager.getInstance().uniteVerifyPin(pinRole, new String(pin));
			} else if (proxy != null) {
				return proxy.VerifyPIN(pinRole, pin, pinLen);
			}
			return -97;
        }
        public int ChangePIN(int pinRole, byte []oldPin, int oldLen, byte[] newPin, int newLen) {
			if (!judge()) {
				return -97;
			}
			if (xdjaSafeTF != null) {
				// The TF path likewise converts both PINs to Strings and ignores the length
				// arguments.
				return UnitePinManager.getInstance().uniteChangePin(pinRole, new String(oldPin), new String(newPin));
			} else if (proxy != null) {
				return proxy.ChangePIN(pinRole, oldPin, oldLen, newPin, newLen);
			}
			return -97;
        }
        public int SM3(byte []dataIn, int inLen, byte []dataOut) {
			if (!judge()) {
				return -97;
			}
			if (xdjaSafeTF != null) {
				return xdjaSafeTF.SM3(dataIn, inLen, dataOut);
			} else if (proxy != null) {
				return proxy.SM3(dataIn, inLen, dataOut);
			}
			return -97;
        }
        public int SM1KEY( byte []tmpKey, byte[] datain, int inLen,  int flag, byte[] dataOut, byte[] IV ) {
			if (!judge()) {
				return -97;
			}
			if (xdjaSafeTF != null) {
				return xdjaSafeTF.SM1KEY(tmpKey, datain, inLen, flag,dataOut, IV);
			} else if (proxy != null) {
				return proxy.SM1KEY(tmpKey, datain, inLen, flag,dataOut, IV);
			}
			return -97;
        }
        public int SM1( byte[] dataIn, int inLen,  int flag, byte[] dataOut, byte kID, byte[] IV ) {
			if (!judge()) {
				return -97;
			}
			if (xdjaSafeTF != null) {
				return xdjaSafeTF.SM1(dataIn, inLen, flag, dataOut, kID, IV);
			} else if (proxy != null) {
				return proxy.SM1(dataIn, inLen, flag, dataOut, kID, IV);
			}
			return -97;
        }
        public int GetActivateState( ) {
			if (!judge()) {
				return -97;
			}
			if (xdjaSafeTF != null) {
				return xdjaSafeTF.GetActivateState();
			} else if (proxy != null) {
				return proxy.GetActivateState();
			}
			return -97;
        }
        public int ActivateCardByURL( String url ) {
			if (!judge()) {
				return -97;
			}
			if (xdjaSafeTF != null) {
				return xdjaSafeTF.ActivateCardByURL(url);
			} else if (proxy != null) { 
				return 0;
			}
			return -97;
        }
        public int GenSM2KeyPair(byte[] pubfid, byte[] prifid, XDJA_SM2_PUBKEY pubkey, XDJA_SM2_PRIKEY prikey) {
			if (!judge()) {
				return -97;
			}
			if (xdjaSafeTF != null) {
				return xdjaSafeTF.GenSM2KeyPair(pubfid, prifid, pubkey, prikey);
			} else if (proxy != null) {
				return proxy.GenSM2KeyPair(pubfid, prifid, pubkey, prikey);
			}
			return -97;
        }
        //专给卡操作的 外来读写的时候不能使用这个函数
        public int SM4ForCoverKey( byte[] dataIn, int dataLen,  int flag, byte[] dataOut, byte kID, byte[] IV ) {
        	return JarMultiJniApiCCManager.getInstance().SM4(proxy, dataIn, dataLen, flag, dataOut, kID, IV);
        }
        public int uniteGetPin(int role, String []pin) {
            // The output array is checked first and returns -20003; a failed judge yields -20006
            // instead of the -97 used by the other methods.
            if (pin == null || pin.length < 1) {
                return -20003;
            }
    		if (!judge()) {
    			return -20006;
    		}
    		if (xdjaSafeTF != null) {
    			return UnitePinManager.getInstance().uniteGetPin(role, pin);
    		} else if(proxy != null) {
    			// 1. 获取cardId 
    			Pair<Integer, String> cardIdPair = proxy.getCardId();
    			if (cardIdPair.first != 0 ) {
    				return -20006;
    			}
    			// 2. 根据cardId 获取本地存储pin
    			Pair<Integer, String> resultPair = MultiChipUnitePinManager.getInstance().getPin(context, cardIdPair.second, role);
    			if (resultPair.first != 0) {
    				return -20006;
    			}
    			// pin[0] is written only on success; each failure path leaves it untouched.
    			pin[0] = resultPair.second;
    			return 0;
    		}
    		return -20006;
    		
		}
        
        /**
         * Calls the outer init without a sync flag, so the scan runs synchronously and its code
         * decides; unlike reInit it takes no class lock.
         */
        private boolean judge() {
        	if (xdjaSafeTF == null && proxy == null) {
				int ret = init(context);
				if (ret != 0) {
					return false;
				}
			}
        	return true;
        }
    }
    /**
     * Fast path without the lock when a card is already bound; a missing context fails at once.
     */
    private boolean  judgeIsInit(){
    	if (context==null) {
    		return false;
		}
    	if (operate.getProxy() == null && operate.getXdjaSafeTF() == null) {
    		return reInit(context);
		}
    	return true;
    }
    private boolean reInit(Context context){
    	synchronized (CKMSChip.class) {
			// Check again under the lock so that only one thread re-inits; a thread that waited here
			// while another bound the card finds it bound. Synchronous init (true) makes the result
			// visible before this method returns.
			if (operate.getProxy() == null && operate.getXdjaSafeTF() == null) {
				init(context, true);
				if (operate.getProxy() != null || operate.getXdjaSafeTF() != null) {
					return true;
				}
			}
		}
    	// Reached when the locked test found a card already bound by another thread, which gives
    	// true, or when init bound nothing, which gives false.
    	return operate.getProxy() != null || operate.getXdjaSafeTF() != null;
    }
}
