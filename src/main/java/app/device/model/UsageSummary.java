/*
 * Same public fields as UsageRecord, kept as a separate type: a label, two decimal amounts, a
 * count, a status and a timestamp.
 */
package app.device.model;

import java.math.BigDecimal;

public class UsageSummary {
	public String	   label;
	public BigDecimal  total;
	public BigDecimal  amount;
	public Integer	 count;
	public Integer	 status;
	public Long		timestamp;
}
