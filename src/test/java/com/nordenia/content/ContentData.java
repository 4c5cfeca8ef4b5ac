package com.nordenia.content;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The content feeds the content tests give the platform stand-in (PlatformServer.load format), named as the
 * stencil core services read them (FEED_PREFIX JANGILMORE), and their small files, written into a folder:
 * two catalogs (English and Spanish) with zipped pages and a preview, settings, the documents and videos
 * category tree, a PDF, an image, an HTML5 zip, a video, two messages (one not started yet) and a poll.
 */
public final class ContentData {

	static final String PREFIX = "JANGILMORE_";

	private ContentData() {
	}

	/** Writes the files into dir and returns the data that names them */
	public static JSONObject write(File dir) throws Exception {
		save(new File(dir, "Spring.zip"), zip("page1.png", png(0xff0000), "page2.png", png(0x00ff00), "page3.png", png(0x0000ff)));
		save(new File(dir, "Verano.zip"), zip("1.png", png(0xffff00), "2.png", png(0x00ffff)));
		save(new File(dir, "FP_Spring.jpg"), png(0x808080));
		save(new File(dir, "guide.pdf"), "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n".getBytes("UTF-8"));
		save(new File(dir, "poster.png"), png(0x336699));
		save(new File(dir, "tour.zip"), zip("index.html", "<html><body><h1>Product tour</h1></body></html>".getBytes("UTF-8")));
		save(new File(dir, "intro.mp4"), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' });
		save(new File(dir, "promo.png"), png(0xcc3300));
		long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
		JSONObject poll = new JSONObject().put("Id", "POLL1").put("Subject", "Next catalog").put("Body", "Which line should the next catalog show?")
				.put("MultipleChoice", 0).put("StartAt", date(now - day)).put("PublishedAt", date(now - day))
				.put("ExpiresAt", date(now + 30 * day)).put("UpdatedAt", date(now - day))
				.put("Options", new JSONArray().put(option("OPT1", "Skin care", 1, false)).put(option("OPT2", "Other", 2, true)));
		save(new File(dir, "poll1.json"), poll.toString().getBytes("UTF-8"));

		JSONArray feeds = new JSONArray();
		feeds.put(table("Settings", "key,value,type", new String[] { "HelpDeskPhone", "555-0100", "String" }));
		feeds.put(documents("Catalogs",
				doc("Spring.zip", "Name:Spring collection", "", "StartAt:2020-01-01", "English|0"),
				doc("Verano.zip", "Name:Coleccion de verano", "", "StartAt:2020-01-01", "Spanish|0"),
				new JSONObject().put("file", "FP_Spring.jpg").put("AssetId", "FP_Spring.jpg")));
		feeds.put(documents("Content"));
		feeds.put(documents("Brand"));
		feeds.put(table("Category", "Id,Name,Hierarchy", new String[] { "CAT_V", "Videos", "010" },
				new String[] { "CAT_D", "Documents", "020" }, new String[] { "CAT_G", "Guides", "020.001" }));
		feeds.put(documents("ContentDocs", resource("guide.pdf", "CAT_G", "Sales guide"), resource("poster.png", "CAT_G", "Spring poster"),
				resource("tour.zip", "CAT_G", "Product tour")));
		feeds.put(documents("ContentVideos", resource("intro.mp4", "CAT_V", "Product intro")));
		feeds.put(documents("Messages",
				doc("promo.png", "Subject:Spring is here", "Body:The spring catalog is out.", "", null).put("Custom9", "PresentationMode:showImage")
						.put("Custom10", "Author:Head office"),
				new JSONObject().put("AssetId", "MSG2").put("Custom1", "Subject:Summer sale").put("Custom2", "Body:Coming soon")
						.put("Custom3", "StartAt:2999-01-01")));
		feeds.put(documents("Polls", new JSONObject().put("file", "poll1.json").put("AssetId", "poll1.json")));
		return new JSONObject().put("accounts", new JSONArray().put(new JSONObject().put("code", "JANGILMORE"))).put("feeds", feeds);
	}

	private static JSONObject table(String name, String columns, String[]... rows) throws Exception {
		JSONArray list = new JSONArray();
		for (String[] row : rows) {
			list.put(new JSONArray(row));
		}
		return new JSONObject().put("name", PREFIX + name).put("type", "Table").put("columns", new JSONArray(columns.split(","))).put("rows", list);
	}

	private static JSONObject documents(String name, JSONObject... docs) throws Exception {
		return new JSONObject().put("name", PREFIX + name).put("type", "Document").put("documents", new JSONArray(docs));
	}

	private static JSONObject doc(String file, String custom1, String custom2, String custom4, String clearance) throws Exception {
		JSONObject doc = new JSONObject().put("file", file).put("AssetId", file).put("Custom1", custom1).put("Custom2", custom2).put("Custom4", custom4);
		return clearance == null ? doc : doc.put("Clearances", new JSONArray().put(clearance));
	}

	private static JSONObject resource(String file, String category, String name) throws Exception {
		return new JSONObject().put("file", file).put("AssetId", file).put("Category", category).put("Custom1", "Name:" + name);
	}

	private static JSONObject option(String id, String body, int sequence, boolean textBox) throws Exception {
		return new JSONObject().put("Id", id).put("Body", body).put("Sequence", sequence).put("ShowTextBox", textBox);
	}

	private static String date(long ms) {
		return "/Date(" + ms + ")/";
	}

	private static byte[] png(int rgb) throws Exception {
		BufferedImage image = new BufferedImage(6, 8, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 6; x++) {
			for (int y = 0; y < 8; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static byte[] zip(Object... namesAndData) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		for (int i = 0; i < namesAndData.length; i += 2) {
			out.putNextEntry(new ZipEntry((String) namesAndData[i]));
			out.write((byte[]) namesAndData[i + 1]);
			out.closeEntry();
		}
		out.close();
		return bytes.toByteArray();
	}

	private static void save(File file, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
