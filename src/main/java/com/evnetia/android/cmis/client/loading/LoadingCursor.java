/*
 * A MatrixCursor that also carries a loading flag and optional info and error texts. It hands them
 * to readers through the extras bundle, merged over the base cursor's own extras, rather than
 * through rows.
 */
package com.evnetia.android.cmis.client.loading;

import android.database.MatrixCursor;
import android.os.Bundle;

import com.talrania.android.utils.common.StringUtils;

public class LoadingCursor extends MatrixCursor
{
	private boolean loading = false;
	private String info = null;
	private String error = null;

	public LoadingCursor(final String[] columnNames)
	{
		super(columnNames);
	}

	public void setInfo(final String info)
	{
		this.info = info;
	}

	public void setLoading(final boolean loading)
	{
		this.loading = loading;
	}

	public void setError(final String error)
	{
		this.error = error;
	}

	@Override
	public Bundle getExtras()
	{
		// A new bundle is built on every call, so values set later are reflected, and the base
		// cursor's extras are copied rather than written to.
		final Bundle result = new Bundle();
		final Bundle parent = super.getExtras();
		
		if (parent != null)
		{
			result.putAll(parent);
		}
		
		result.putBoolean("loading", loading);

		if (!StringUtils.isNullOrEmpty(info))
		{
			result.putString("info", info);
		}

		if (!StringUtils.isNullOrEmpty(error))
		{
			result.putString("error", error);
		}
		
		return result;
	}

}
