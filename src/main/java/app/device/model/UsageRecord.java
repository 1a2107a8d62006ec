/*
 * Mutable record with public fields for a label, two decimal amounts, a count, a status and a
 * timestamp.
 */
package app.device.model;

import java.math.BigDecimal;

public class UsageRecord {
	public String	   label;
	public BigDecimal  total;
	public BigDecimal  amount;
	public Integer	 count;
	public Integer	 status;
	public Long		timestamp;
}
