package com.ralvalor.imsdk.http;

import android.annotation.SuppressLint;
import android.content.Context;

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

public class SecurityHttps {

    private static final String DEFAULT_PASSWORD = "<KEYSTORE_PASSWORD>";

    public static class SSLParams {
        public SSLSocketFactory sSLSocketFactory;
        public X509TrustManager trustManager;
    }


    /**
     * Builds the socket factory from a keystore raw resource. A null password falls back to
     * DEFAULT_PASSWORD. The returned socket factory is null when no keystore or SSL context could
     * be built; the trust manager is set with a built context.
     */
    public static SSLParams getSSLParams(Context context, int keyStore, String password) {
        SSLParams sslParams = new SSLParams();
        password = getPwd(password);
        sslParams.sSLSocketFactory = getSSLSocketFactory(sslParams, context, keyStore, password);
        return sslParams;
    }

    private static String getPwd(String password) {
        if (password == null) {
            password = DEFAULT_PASSWORD;
        }
        return password;
    }

    /**
     * Returns null when readKeyStore gave no keystore or getSSLContext no context. Failures are
     * logged there.
     */
    private static SSLSocketFactory getSSLSocketFactory(SSLParams sslParams, Context context, int certificates, String password) {
        SSLContext sslContext = getSSLContext(sslParams, readKeyStore(context, certificates, password), password);
        if (sslContext == null) {
            return null;
        }
        return sslContext.getSocketFactory();
    }

    /**
     * 读取密钥库
     *
     * @param context      上下文
     * @param certificates 密钥库文件的资源id
     * @param password     密钥库的密码
     * @return 密钥库，读取失败时可能为null
     */
    private static KeyStore readKeyStore(Context context, int certificates, String password) {
        //密钥库
        KeyStore keyStore = null;
        //读取keystore文件输入流
        InputStream inputStream = null;
        try {
            /**
             * 获取默认类型的密钥库实例
             */
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            //读取keyStore文件
            inputStream = context.getResources().openRawResource(certificates);
            // The same password unlocks the keystore here and its private keys at key manager
            // init, so both must match.
            keyStore.load(inputStream, password.toCharArray());
        } catch (CertificateException | KeyStoreException | NoSuchAlgorithmException | IOException ce) {
            // Failures are logged, not thrown, and no keystore is returned.
            Logger.getLogger().i(ce.getMessage());
            keyStore = null;
        } finally {
            // The stream is closed whether or not load succeeded.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ie) {
                    Logger.getLogger().i(ie.getMessage());
                }
            }
        }
        return keyStore;
    }


    /**
     * 根据密钥库生成SSLContext
     *
     * @param keyStore 密钥库
     * @param password 密钥库的密码
     * @return SSLContext
     */
    @SuppressLint("TrulyRandom")
    private static SSLContext getSSLContext(SSLParams sslParams, KeyStore keyStore, String password) {
        // With no keystore there is no context, and the caller turns this into a null socket
        // factory.
        if (keyStore == null) {
            return null;
        }
        SSLContext sslContext = null;
        try {
            //返回SSLContext实例表示支持该规范的安全套接字协议的实现
            sslContext = SSLContext.getInstance("SSL");

            //使用受信任管理器工厂的默认算法
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

            //初始化受信任管理器工厂使用的信任材料源
            trustManagerFactory.init(keyStore);

            //使用密钥管理者工厂的默认算法
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // One keystore supplies both the trusted certificates and this side's own keys.
            keyManagerFactory.init(keyStore, password.toCharArray());

            /*
             * KeyManager负责管理自己的证书/密钥，TrustManager负责管理允许的其他人的证书/密钥
             */
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom());
            sslParams.trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
        } catch (NoSuchAlgorithmException | KeyStoreException | UnrecoverableKeyException | KeyManagementException ne) {
            // Errors are only logged, and no context is returned.
            Logger.getLogger().i(ne.getMessage());
            sslContext = null;
        }
        return sslContext;
    }
}
