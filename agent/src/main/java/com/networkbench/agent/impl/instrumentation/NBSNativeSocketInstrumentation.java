/*
 * Wraps certificate-manager setup and SSL socket connects so that, when collection is enabled, a
 * record object gets start time and target before the real call, then end time, a success flag and
 * a code and message after it. Each wrapper makes the real call once and returns or rethrows its
 * result unchanged. Every recording step sits in a catch-all block, so it cannot alter the wrapped
 * call.
 */
package com.networkbench.agent.impl.instrumentation;

import com.koal.smf.api.certmgr.CertMgrClient;
import com.koal.smf.exception.SmfException;
import com.koal.smf.model.config.user.UserConfig;
import com.koal.smf.model.response.cert.CertMgrResponse;
import com.networkbench.agent.impl.data.type.f;
import com.networkbench.agent.impl.socket.c.a;
import com.networkbench.agent.impl.util.p;
import com.networkbench.agent.impl.util.t;

import java.net.InetSocketAddress;

import javax.net.ssl.SSLSocket;

public class NBSNativeSocketInstrumentation {
	public static CertMgrResponse  initSmfReplace(CertMgrClient certMgrClient,UserConfig userConfig)  {
		if (!isCollection()) {
			return certMgrClient.initSmf(userConfig); 
		}
		// Stays null if building or setting up the record throws; later recording is then skipped,
		// but the real call still runs.
		a model = null;
		
		try {
			model = new a();
			model.c(System.currentTimeMillis());
			model.a(userConfig.getCertServerUrl()); 
		} catch (Throwable e) {
		}
		
		
		CertMgrResponse certMgrResponse= certMgrClient.initSmf(userConfig);  
		
		try {
			if (model != null) {
				// A null response counts as failure and gets model.c() instead of a code and
				// message.
				if (certMgrResponse!=null) {
					model.a(System.currentTimeMillis(), true);
					model.a(certMgrResponse.getCode(), certMgrResponse.getMsg()); 
				} else {
					model.a(System.currentTimeMillis(), false); 
					model.c();
				}
			}
		} catch (Throwable e) {
		}
		return certMgrResponse ;
	}

	private static boolean isCollection() {
		// Collection needs both checks on p.v() to be true and f.a_3.d() to be false.
		return p.v().X() && p.v().Y() && !f.a_3.d();
	}

	public static void socketConnectReplace(SSLSocket socket, InetSocketAddress socketAddress, int timeout) throws Exception {
		if (!isCollection()) {
			socket.connect(socketAddress, timeout);
			return;
		}
		a model = null;
		try {
			model = new a();
			model.b(t.a(socketAddress.getHostString()));
			model.c(System.currentTimeMillis());
			model.a(socketAddress.getHostString(), socketAddress.getPort());
		} catch (Throwable e) {
		}
		try {
			socket.connect(socketAddress, timeout);
		} catch (Exception e) {
			if (model != null) {
				try {
					model.a(System.currentTimeMillis(), false);
					
					// Only an SmfException cause supplies a code and message; any other failure
					// calls model.c(). The exception is rethrown either way.
					if (e.getCause() instanceof SmfException) {
						SmfException ie=(SmfException) e.getCause();
						model.a(ie.getCode(), ie.getMessage());
					} else {
						model.c(); 
					}
				} catch (Throwable e1) {
				}
			}
			throw e;
		}
		if (model != null) {
			try {
				model.a(System.currentTimeMillis(), true);
				// A successful connect is recorded with code 0 and the text "connect".
				model.a(0,"connect"); 
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Same steps as the timed overload, but calls connect without a timeout argument.
	 */
	public static void socketConnectReplace(SSLSocket socket, InetSocketAddress socketAddress) throws Exception {
		if (!isCollection()) {
			socket.connect(socketAddress);
			return;
		}
		a model = null;
		try {
			model = new a();
			model.b(t.a(socketAddress.getHostString()));
			model.c(System.currentTimeMillis());
			model.a(socketAddress.getHostString(), socketAddress.getPort());
		} catch (Throwable e) {
		}
		try {
			socket.connect(socketAddress);
		} catch (Exception e) {
			if (model != null) {
				try {
					model.a(System.currentTimeMillis(), false);
					
					if (e.getCause() instanceof SmfException) {
						SmfException ie=(SmfException) e.getCause();
						model.a(ie.getCode(), ie.getMessage());
					} else {
						model.c(); 
					}
				} catch (Throwable e1) {
				}
			}
			throw e;
		}
		if (model != null) {
			try {
				model.a(System.currentTimeMillis(), true);
				model.a(0,"connect"); 
			} catch (Throwable e) {
			}
		}
	}
}
