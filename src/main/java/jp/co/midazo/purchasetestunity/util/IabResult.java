/*
 * Pairs a response code with a message; isFailure treats every code but 0 as failure, so
 * USER_CANCELED (1) and IABHELPER_ERROR (-1000) both count.
 */
package jp.co.midazo.purchasetestunity.util;

/**
 * 課金処理の結果(レスポンスコードとメッセージ)。
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message){
		mResponse = response;
		mMessage = message;
	}

	/**
	 * 失敗したかどうか
	 */
	public boolean isFailure(){
		return mResponse != IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public String toString(){
		return "IabResult: " + mMessage + " (レスポンス: " + mResponse + ")";
	}
}
