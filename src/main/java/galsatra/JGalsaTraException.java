/*
 * Carries the native library's int return code and byte error code alongside the usual message and
 * cause, and toString prints both.
 */
package galsatra;

/**
 * JGalsaTraException is thrown by JGalsaTra methods.
 */
public class JGalsaTraException extends Exception {

	private int  m_GalsaTraReturnCode;

	/**
	 * Stored by reference exactly as given, and it may be null.
	 */
	private byte[] m_GalsaTraErrorCode;



	public JGalsaTraException(int rc, byte[] errorcode)
	{
		// No message is set, so toString begins with the bare class name.
		m_GalsaTraReturnCode=rc;
		m_GalsaTraErrorCode=errorcode;
	}

	public JGalsaTraException(int rc, byte[] errorcode, String message)
	{
		super(message);
		m_GalsaTraReturnCode=rc;
		m_GalsaTraErrorCode=errorcode;
	}

	public JGalsaTraException(int rc, byte[] errorcode, String message,Throwable cause)
	{
		super(message,cause);
		m_GalsaTraReturnCode=rc;
		m_GalsaTraErrorCode=errorcode;
	}

	public JGalsaTraException(int rc, byte[] errorcode, Throwable cause)
	{
		super(cause);
		m_GalsaTraReturnCode=rc;
		m_GalsaTraErrorCode=errorcode;
	}

	public int getReturnCode()
	{
		return m_GalsaTraReturnCode;
	}

	public byte[] getErrorCode()
	{
		return m_GalsaTraErrorCode;
	}

	@Override
	public String toString()
	{
	  StringBuilder sb = new StringBuilder();
	  sb.append(super.toString());
	  sb.append(", rc = ");
	  sb.append(getReturnCode());
	  sb.append(", ErrorCode = ");
	  // A null or empty error code prints as an empty string.
	  sb.append(JGalsaTra.byteArray2HexString(getErrorCode()));
	  return sb.toString();
	}
}
