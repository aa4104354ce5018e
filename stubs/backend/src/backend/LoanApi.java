// Backend replacement: Loanhandle, Pikuan, Face (issue 5); seed/loans.json.
package backend;

public class LoanApi {
	Backend backend;

	void register(Backend backend) {
		this.backend = backend;
	}
}
