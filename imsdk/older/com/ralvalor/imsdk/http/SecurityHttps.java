/*
 * Builds an SSL socket factory and an X509 trust manager from a key store kept as an Android raw
 * resource. getSSLParams resolves the password, then getSSLSocketFactory reads the key store and
 * passes it to getSSLContext, which sets up both key and trust managers from that one store and
 * password. Checked exceptions are logged and turned into null results rather than thrown. The
 * SSLParams object is passed down the chain so getSSLContext can record the trust manager as a
 * side effect.
 */
package com.ralvalor.imsdk.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.ralvalor.imsdk.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * https ssl 工具类
 */
public class SecurityHttps {

    /**
     * Result holder filled in two steps: trustManager is written inside getSSLContext, then
     * sSLSocketFactory is assigned by getSSLParams once the chain returns.
     */
    public static class SSLParams {
        public SSLSocketFactory sSLSocketFactory;
        public X509TrustManager trustManager;
    }

    /**
     * sSLSocketFactory is null when the key store or SSL context could not be built, so callers
     * must check it before use. trustManager is set with a built context.
     */
    public static SSLParams getSSLParams( Context context, int resId, String pwd) {
        SSLParams sslParams = new SSLParams();
        // The password is resolved once here, so the same value opens the key store and unlocks
        // its private keys.
        sslParams.sSLSocketFactory = getSSLSocketFactory(sslParams, context, resId, getPwd(pwd));
        return sslParams;
    }
    private static final String DEFAULT_PASSWORD = "111111";

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so either gives DEFAULT_PASSWORD, while
     * "abc" is returned unchanged.
     */
    private static  String getPwd(String pwd){
       String  password  = "";
       if(TextUtils.isEmpty(pwd)){
           password = DEFAULT_PASSWORD;
       }else{
           password = pwd;
       }
       return  password ;
    }

    private static SSLSocketFactory getSSLSocketFactory( SSLParams sslParams, Context context, int resId, String pwd) {

        KeyStore  keyStore      = readKeyStore(context,resId, pwd );
        SSLContext sslContext   = getSSLContext( sslParams, keyStore, pwd );
        // A null context covers both a key store that could not be created and an SSL context that
        // failed to initialise.
        if( null == sslContext ) {
            return null;
        }
        return sslContext.getSocketFactory();
    }

    /**
     * Returns null only when KeyStore.getInstance fails; if opening or loading the resource
     * throws, the created but unloaded instance is still returned.
     */
    private static KeyStore readKeyStore( Context context, int abs, String pas ){

        InputStream inputStream         = null;  //证书的inputstream
        // 添加证书 -- 设置需要添加的证书内容
        KeyStore keyStore   = null;
        try {
            keyStore = KeyStore.getInstance( KeyStore.getDefaultType( ) );
            inputStream = context.getResources( ).openRawResource( abs );
            // The password also checks the store's integrity, so a wrong one makes load throw
            // IOException, which is caught and logged below.
            keyStore.load( inputStream, pas.toCharArray() );

        } catch (CertificateException ce) {
            Logger.getLogger().i(ce.getMessage());
        } catch (KeyStoreException ke) {
            Logger.getLogger().i(ke.getMessage());
        } catch (NoSuchAlgorithmException ne) {
            Logger.getLogger().i(ne.getMessage());
        } catch (IOException ie) {
            Logger.getLogger().i(ie.getMessage());
        } finally {
            // Closing in finally releases the resource stream whether load succeeded or threw.
            if( null != inputStream ) {
                try {
                    inputStream.close( );
                } catch (IOException e) {
                    Logger.getLogger().i(e.getMessage());
                }
            }
        }
        return keyStore;
    }

    @SuppressLint("TrulyRandom")
    private static SSLContext getSSLContext( SSLParams sslParams, KeyStore keyStore, String pwd ) {
        // Stops early when readKeyStore could not create a key store.
        if ( null == keyStore ) {
            return null;
        }

        SSLContext sslContext = null;
        try {
            SSLContext context = SSLContext.getInstance( "SSL" );
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
            // 通过KeyStore初始化TrustManagerFactory, 再获取TrustManager[ ].
            trustManagerFactory.init( keyStore );

            // 获取 KeyManager --- 需要用到密码， 这个密码就是生成证书的密码
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
            keyManagerFactory.init( keyStore, pwd.toCharArray() );

            // 初始化SSLContext
            context.init( keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom() );
            // 只返回初始化成功的SSLContext
            sslContext = context;
            // Assigned only after context.init succeeds, so on any caught failure trustManager
            // keeps its previous value, null for a fresh SSLParams.
            sslParams.trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

        } catch (NoSuchAlgorithmException ne) {
            Logger.getLogger().i(ne.getMessage());
        } catch (KeyStoreException ke) {
            Logger.getLogger().i(ke.getMessage());
        } catch (UnrecoverableKeyException ue) {
            Logger.getLogger().i(ue.getMessage());
        } catch (KeyManagementException ke) {
            Logger.getLogger().i(ke.getMessage());
        }
        // Non-null only when every step in the try block completed.
        return sslContext;
    }
}
