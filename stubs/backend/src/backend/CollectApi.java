// Backend replacement: Zhuikuan, Repayment selectPaytype, Alipay getPaysetting, Weixinpay orderQuery (issue 6); seed/collections.json.
package backend;

public class CollectApi {
	Backend backend;

	void register(Backend backend) {
		this.backend = backend;
	}
}
