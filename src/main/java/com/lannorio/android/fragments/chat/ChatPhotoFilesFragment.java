/*
 * Shows the images of one local gallery folder in a grid of square cells and sends the chosen file
 * path back to the folder-browser fragment set as target. The folder id and name arrive as
 * arguments. onCreateView computes the cell width from the screen width, the spacing and the
 * column count, loads the file list once, then binds the grid. Tapping a cell pops this screen and
 * then calls onFinishedFileSelect on the target. Protected hooks let subclasses change the column
 * count, file source, image size and loading.
 */
package com.lannorio.android.fragments.chat;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannorio.android.R;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.utilities.ImageHelper;
import com.lannorio.android.utilities.LocalGalleryHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class ChatPhotoFilesFragment extends BaseFragment
{
	public ChatPhotoFilesFragment()
	{

	}

	private static final String	TAG					= "ChatPhotoFilesFragment";
	
	private static final String	FOLDER_ID			= "folder_id";
	private static final String	FOLDER_NAME			= "folder_name";

	/**
	 * -1 when no folder id was passed; the name doubles as the screen title.
	 */
	int				m_nFolderId	= -1;
	String			m_strFolderName	= "";

	/**
	 * Filled once by getFiles during onCreateView, then read by position by the adapter and the
	 * click handler.
	 */
	List<LocalGalleryHelper.LocalImageFile>	m_lstFiles;

	int				m_nItemWidth;

	public static ChatPhotoFilesFragment newInstance(int nFolderId, String strFolderName)
	{
		ChatPhotoFilesFragment f = new ChatPhotoFilesFragment();

		Bundle args = new Bundle();
		args.putInt(FOLDER_ID, nFolderId);
		args.putString(FOLDER_NAME, strFolderName);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		m_nFolderId = getArguments().getInt(FOLDER_ID, -1);
		m_strFolderName = getArguments().getString(FOLDER_NAME);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_chat_photo_files, container, false);

		// Example: a 1080 px screen, 10 px spacing and 3 columns give (1080 - 10*4) / 3 = 346 px,
		// since there is one more gap than columns.
		m_nItemWidth = (ImageHelper.getScreenWidth(getActivity()) - getResources().getDimensionPixelSize(R.dimen.file_grid_item_spacing) * (getColsNum() + 1))
				/ getColsNum();

		getFiles();

		showGridView(rootView);

		return rootView;
	}

	protected int getColsNum()
	{
		return getResources().getInteger(R.integer.file_gallery_cols);
	}

	protected void getFiles()
	{
		m_lstFiles = LocalGalleryHelper.getFilesInDir(getActivity(), m_nFolderId);
	}

	@Override
	public String getTitle()
	{
		return m_strFolderName;
	}

	private void showGridView(View rootView)
	{
		GridView gridView = (GridView) rootView.findViewById(R.id.gridList);
		gridView.setAdapter(new PhotoAdapter());

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				onGalleryItemClicked(position);
			}
		});
	}

	protected void onGalleryItemClicked(int pos)
	{
		// The screen is popped first, then the path is passed on; the target must be a
		// ChatFragment.ChatPhotoFoldersFragment or the cast fails.
		getActivity().onBackPressed();

		String strFilePath = m_lstFiles.get(pos).m_strFullPath;
		
		final ChatFragment.ChatPhotoFoldersFragment finalSender = (ChatFragment.ChatPhotoFoldersFragment) getTargetFragment();
		finalSender.onFinishedFileSelect(strFilePath);
	}

	/**
	 * Cached in each cell's tag, so recycled cells skip findViewById.
	 */
	public class ViewHolder
	{
		public ImageView	imageview;
		public TextView		mTxtGif;
	}

	protected void loadImage(int nPosition, ViewHolder holder)
	{
		String strFilePath = m_lstFiles.get(nPosition).m_strFullPath;
		// Picasso decodes the file scaled and center-cropped to a getImageLength square, so memory
		// stays close to the cell size.
		Picasso.with(getActivity()).load(new File(strFilePath)).centerCrop().resize(getImageLength(), getImageLength()).into(holder.imageview);
	}

	protected int getImageLength()
	{
		return m_nItemWidth;
	}

	protected int getItemCount()
	{
		return m_lstFiles.size();
	}

	private class PhotoAdapter extends BaseAdapter
	{
		private LayoutInflater	mInflater;

		public PhotoAdapter()
		{
			mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return getItemCount();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns null; data is read from m_lstFiles by position instead.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// New cells get the square cell size once; recycled cells keep that size and their
			// holder.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.item_chat_photo_file, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(m_nItemWidth, m_nItemWidth));
				holder = new ViewHolder();
				holder.imageview = (ImageView) convertView.findViewById(R.id.imgView);
				holder.mTxtGif = (TextView) convertView.findViewById(R.id.tv_gif);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			loadImage(position, holder);

			return convertView;
		}
	}
}
