/*
 * Serializable holder of one user's reset-ID progress. It carries the identity they entered
 * (policy number, date of birth, login ID, phone) and the OTP state (code, expiry, resend and
 * incorrect counters, timer). ResetIdOtpRender gets it from the session through ResetIdUtil, turns
 * the phone into a masked international form, and treats a null resendExpiredTime as the sign that
 * no OTP has been generated yet.
 */
package web.amfscp.reset.id.dto;

import java.io.Serializable;
import java.util.Date;

public class ResetIdDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String policyNo;
    private String dob;
    private String loginId;
    private String phoneNo;
    private String transactionName;
    private String otpCode;
    /**
     * Boolean wrappers start as null rather than false until they are set.
     */
    private Boolean verified;
    private Boolean isSuccess;
    /**
     * OTP expiry instant, separate from resendExpiredTime below, which is what ResetIdOtpRender
     * counts down from.
     */
    private Date otpExpiredTime;
    /**
     * Counters start at zero, and nothing in this class caps or resets them.
     */
    private int resendCount;
    /**
     * Passed to the view as fstExpTimeout right after a fresh OTP is generated.
     */
    private int timer;
    /**
     * Null means no OTP has been requested yet, so ResetIdOtpRender generates one; otherwise it
     * shows the minutes left until this instant.
     */
    private Date resendExpiredTime;
    private int incorrectCount;

    public Date getResendExpiredTime() {
        return resendExpiredTime;
    }

    public void setResendExpiredTime(Date resendExpiredTime) {
        this.resendExpiredTime = resendExpiredTime;
    }

    public int getIncorrectCount() {
        return incorrectCount;
    }

    public void setIncorrectCount(int incorrectCount) {
        this.incorrectCount = incorrectCount;
    }

    public String getPolicyNo() {
        return policyNo;
    }

    public void setPolicyNo(String policyNo) {
        this.policyNo = policyNo;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public ResetIdDto() {
    }

    /**
     * Sets only the identity fields and the transaction name, so the OTP code, expiry times and
     * Boolean flags stay null and the counters stay zero.
     */
    public ResetIdDto(String policyNo, String dob, String loginId, String phoneNo, String transactionName) {
        super();
        this.policyNo = policyNo;
        this.dob = dob;
        this.loginId = loginId;
        this.phoneNo = phoneNo;
        this.transactionName = transactionName;
    }

    public String getTransactionName() {
        return transactionName;
    }

    public void setTransactionName(String transactionName) {
        this.transactionName = transactionName;
    }

    public String getOtpCode() {
        return otpCode;
    }

    public void setOtpCode(String otpCode) {
        this.otpCode = otpCode;
    }

    public Boolean getVerified() {
        return verified;
    }

    public void setVerified(Boolean verified) {
        this.verified = verified;
    }

    public Boolean getIsSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(Boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public Date getOtpExpiredTime() {
        return otpExpiredTime;
    }

    public void setOtpExpiredTime(Date otpExpiredTime) {
        this.otpExpiredTime = otpExpiredTime;
    }

    public int getResendCount() {
        return resendCount;
    }

    public void setResendCount(int resendCount) {
        this.resendCount = resendCount;
    }

    public int getTimer() {
        return timer;
    }

    public void setTimer(int timer) {
        this.timer = timer;
    }

    /**
     * toString leaves out the timers and counters, the OTP code and the phone number, so no log
     * of this object carries them.
     */
    @Override
    public String toString() {
        return "{" +
                "policyNo=" + policyNo  +
                ", dob=" + dob +
                ", loginId=" + loginId +
                ", transactionName=" + transactionName +
                ", verified=" + verified +
                ", isSuccess=" + isSuccess +
            " }";
    }

}
