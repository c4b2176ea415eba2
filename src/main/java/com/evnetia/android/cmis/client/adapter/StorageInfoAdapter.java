/*
 * Lists the children of a CmisStorage as read-only rows, one workspace per row, by inflating the
 * storage-info item layout and filling six text fields from each workspace's metadata and URL.
 * Rows are reused through a view holder kept in each row's tag. Every row reports itself disabled,
 * so the list only displays and rows cannot be clicked or selected.
 */
package com.evnetia.android.cmis.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrania.android.utils.cmis.document.CmisWorkspace;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.ItemMetadata;
import com.evnetia.android.cmis.client.ResourceIds.LayoutResources;
import com.evnetia.android.cmis.client.ResourceIds.ViewIdResources;

public class StorageInfoAdapter extends BaseAdapter {

	private final CmisStorage items;
	private final LayoutInflater inflater;
	
	public StorageInfoAdapter(final Context context, final CmisStorage items) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

    /**
     * Every item in the storage must be a CmisWorkspace, otherwise the cast throws
     * ClassCastException.
     */
    public CmisWorkspace getInfoItem(int position) {
        return (CmisWorkspace) items.getChild(position);
    }

	/**
	 * Together with isEnabled returning false for every position, this tells the list that no row
	 * is clickable.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCount() {
		return items.getItemCount();
	}

	@Override
	public boolean isEnabled(final int position) {
		return false;
	}

	@Override
	public Object getItem(final int position) {
		return getInfoItem(position);
	}

	@Override
	public long getItemId(final int position) {
		// The id is the position itself, so it names a row slot rather than a particular
		// workspace.
		return position;
	}

	@Override
	public View getView(final int position, View view,
			final ViewGroup parent) {
		StorageInfoViewHolder holder;

		// A new row is inflated without attaching it to the parent and gets a new holder in its
		// tag; a recycled row must come from this adapter so that its tag is a
		// StorageInfoViewHolder.
		if (view == null) {
			view = inflater.inflate(LayoutResources.dialog_storage_info_item,
					parent, false);
			holder = new StorageInfoViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (StorageInfoViewHolder) view.getTag();
		}

		final CmisWorkspace infoItem = getInfoItem(position);

		// For a null workspace, a recycled row keeps whatever texts it already had.
		if (infoItem != null) {
			final ItemMetadata itemMetadata = infoItem.storageName();
			holder.repositoryName.setText(itemMetadata.getVersion());
			holder.vendorName.setText(itemMetadata.getPath());
			holder.productName.setText(itemMetadata.getId());
			holder.productVersion.setText(itemMetadata.getName());
			holder.cmisVersion.setText(itemMetadata.getTitle());
			// Only the protocol and the host are joined with "://", so any port or path in the
			// workspace URL does not appear.
			holder.repositoryUrl.setText(infoItem.getUrl().getProtocol()
					+ "://" + infoItem.getUrl().getHost());
		}

		return view;
	}

	/**
	 * Caches the six TextViews found once per inflated row, so rebinding a recycled row does not
	 * search its view tree again.
	 */
	private static class StorageInfoViewHolder {
		protected final TextView repositoryName;
		protected final TextView vendorName;
		protected final TextView productName;
		protected final TextView productVersion;
		protected final TextView cmisVersion;
		protected final TextView repositoryUrl;

		protected StorageInfoViewHolder(final View parent) {
			repositoryName = (TextView) parent
					.findViewById(ViewIdResources.tv_repository_name);
			vendorName = (TextView) parent.findViewById(ViewIdResources.tv_vendor_name);
			productName = (TextView) parent
					.findViewById(ViewIdResources.tv_product_name);
			productVersion = (TextView) parent
					.findViewById(ViewIdResources.tv_product_version);
			cmisVersion = (TextView) parent.findViewById(ViewIdResources.tv_cmis_version);
			repositoryUrl = (TextView) parent
					.findViewById(ViewIdResources.tv_repository_url);
		}
	}
}
