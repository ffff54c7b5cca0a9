/*
 * Lists the lookup-value kinds for movies as LookUpItemParserConfig entries, each pairing a plural
 * container tag and its singular item tag with an entity class. Tag names need not match class
 * names: "mpaaratings"/"mpaarating" map to AudienceRating, "ratios" to AspectRatio and "audios" to
 * AudioTrack.
 */
package com.renvinia.android;

import com.renvinia.android.entity.AspectRatio;
import com.renvinia.android.entity.AudienceRating;
import com.renvinia.android.entity.AudioTrack;
import com.renvinia.android.entity.Condition;
import com.renvinia.android.entity.Director;
import com.renvinia.android.entity.Edition;
import com.renvinia.android.entity.Format;
import com.renvinia.android.entity.Genre;
import com.renvinia.android.entity.Location;
import com.renvinia.android.entity.Owner;
import com.renvinia.android.entity.Producer;
import com.renvinia.android.entity.Region;
import com.renvinia.android.entity.Series;
import com.renvinia.android.entity.StorageDevice;
import com.renvinia.android.entity.Store;
import com.renvinia.android.entity.Studio;
import com.renvinia.android.entity.Tag;
import com.renvinia.android.entity.Writer;
import com.renvinia.android.roboguice.LookUpItemParserConfigInterface;

import java.util.ArrayList;
import java.util.List;

public class LookUpItemParserConfigMovies implements LookUpItemParserConfigInterface
{
	private static final String LOG = LookUpItemParserConfigMovies.class.getName();

	@Override
	public List<LookUpItemParserConfig> getLookUpItemParserConfigs()
	{
		// A fresh list is built on every call, so callers may modify it. Entries keep the order in
		// which they are added below, 18 in total, and use the raw LookUpItemParserConfig type.
		List<LookUpItemParserConfig> configs = new ArrayList<LookUpItemParserConfig>();

		configs.add(new LookUpItemParserConfig("genres", "genre", Genre.class));
		configs.add(new LookUpItemParserConfig("formats", "format", Format.class));
		configs.add(new LookUpItemParserConfig("editions", "edition", Edition.class));
		configs.add(new LookUpItemParserConfig("mpaaratings", "mpaarating", AudienceRating.class));
		configs.add(new LookUpItemParserConfig("regions", "region", Region.class));
		configs.add(new LookUpItemParserConfig("ratios", "ratio", AspectRatio.class));
		configs.add(new LookUpItemParserConfig("audios", "audio", AudioTrack.class));
		configs.add(new LookUpItemParserConfig("locations", "location", Location.class));
		configs.add(new LookUpItemParserConfig("conditions", "condition", Condition.class));
		configs.add(new LookUpItemParserConfig("series", "serie", Series.class));
		configs.add(new LookUpItemParserConfig("studios", "studio", Studio.class));
		configs.add(new LookUpItemParserConfig("tags", "tag", Tag.class));
		configs.add(new LookUpItemParserConfig("producers", "producer", Producer.class));
		configs.add(new LookUpItemParserConfig("directors", "director", Director.class));
		configs.add(new LookUpItemParserConfig("writers", "writer", Writer.class));
		configs.add(new LookUpItemParserConfig("storagedevices", "storagedevice", StorageDevice.class));
		configs.add(new LookUpItemParserConfig("owners", "owner", Owner.class));
		configs.add(new LookUpItemParserConfig("stores", "store", Store.class));


		return configs;
	}
}
