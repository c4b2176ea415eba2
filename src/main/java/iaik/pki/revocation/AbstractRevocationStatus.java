/*
 * Base for revocation statuses: a required date plus an optional list of revocation infos, while
 * subclasses supply the status code that toString joins with the date.
 */
package iaik.pki.revocation;

import iaik.pki.store.revocation.RevocationInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Abstract superclass for all status classes
 */
abstract class AbstractRevocationStatus implements RevocationStatus
{
  protected Collection revocationInfos;
  protected Date date;

  protected AbstractRevocationStatus(Date date)
  {
    if (date == null) { throw new NullPointerException("Date mustn't be null"); }
    this.date = date;
  }

  public void addRevocationInfo(RevocationInfo revocationInfo)
  {
    if (revocationInfo != null)
    {
      // The list is created only on the first non-null add, so getRevocationInfoList returns null
      // until then.
      if (revocationInfos == null)
      {
        revocationInfos = new ArrayList(1);
      }
      revocationInfos.add(revocationInfo);
    }
  }

  public void addRevocationInfos(Collection revocationInfo)
  {
    // Null or empty collections are skipped and leave the list unallocated.
    if (revocationInfo != null && !revocationInfo.isEmpty())
    {
      if (revocationInfos == null)
      {
        revocationInfos = new ArrayList(revocationInfo.size() + 1);
      }
      revocationInfos.addAll(revocationInfo);
    }
  }

  public Date getDate()
  {
    return date;
  }

  public Collection getRevocationInfoList()
  {
    return revocationInfos;
  }

  public abstract String getStatusCode();

  public String toString()
  {
    return getStatusCode() + " at " + date;
  }
}
