package iaik.cms;

/**
 * A Mac engine that also takes additional authenticated data (AAD).
 */
public interface MacAADEngine extends MacEngine {

  /**
   * Gets the additional authenticated data.
   * @return the additional authenticated data, or null
   */
  public byte[] getAdditionalAuthData();

  /**
   * Sets the additional authenticated data to be authenticated together with the content.
   * @param authData the additional authenticated data
   */
  public void setAdditionalAuthData(byte[] authData);

}
