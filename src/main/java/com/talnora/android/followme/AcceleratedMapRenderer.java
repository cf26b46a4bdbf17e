package com.talnora.android.followme;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector3;
import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.DataTypes.MapNote;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.PlaceWatermark;
import com.talnora.android.followme.DataTypes.Point;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in: the 3D map renderer. It keeps what the map fragment hands it and clears the screen to
 * the place's background colour, but draws no map. Taps are still converted to map coordinates
 * and hit-tested against exits, notes, watermarks and booths, and reported to the fragment.
 *
 * World space is the place's scaled background image with y pointing up:
 * image = (map - place offset) * backgroundImageScale, world y = image height - image y.
 */
public class AcceleratedMapRenderer implements ApplicationListener {
	/** Tap tolerance around notes, in screen pixels. */
	private static final float NOTE_TAP_RADIUS = 24f;
	/** Tappable size of an exit marker, in world units. */
	private static final float EXIT_SIZE = 48f;

	private final AcceleratedMapFragment fragment;
	private final AcceleratedMapWrapperFragment wrapper;
	private final OrthographicCamera camera = new OrthographicCamera();
	private final Color clearColor = new Color(Color.WHITE);

	// Written on the UI thread, read on the render thread.
	private volatile Place place;
	private volatile BoothWrapper[] booths;
	private volatile String selectedExhibitor;
	private volatile MapRoute route;
	private volatile boolean showYouAreHere;
	private volatile boolean showStartAndEnd;
	private volatile Long moveNoteId;
	private volatile BoothWrapper startBooth;
	private volatile BoothWrapper endBooth;
	private volatile HashMap<String, MapNote> mapNotes;
	private volatile List<PlaceWatermark> watermarks;
	private volatile Set<String> bookmarks = Collections.emptySet();
	private volatile Set<String> visited = Collections.emptySet();
	private volatile Set<String> filters = Collections.emptySet();
	private volatile Point ghostNote;
	private final List<MapExit> exits = new CopyOnWriteArrayList<MapExit>();

	public AcceleratedMapRenderer(AcceleratedMapFragment fragment, AcceleratedMapWrapperFragment wrapper) {
		this.fragment = fragment;
		this.wrapper = wrapper;
	}

	@Override
	public void create() {
		camera.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		Gdx.input.setInputProcessor(new GestureDetector(new GestureDetector.GestureAdapter() {
			@Override
			public boolean tap(float x, float y, int count, int button) {
				return tapAt(x, y);
			}

			@Override
			public boolean longPress(float x, float y) {
				return longPressAt(x, y);
			}
		}));
	}

	@Override
	public void resize(int width, int height) {
		camera.viewportWidth = width;
		camera.viewportHeight = height;
		camera.update();
	}

	@Override
	public void render() {
		camera.update();
		Gdx.gl.glClearColor(clearColor.r, clearColor.g, clearColor.b, 1f);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void dispose() {
		reset();
	}

	/* Coordinates */

	private float scale() {
		Place p = place;
		return p != null && p.backgroundImageScale != null ? p.backgroundImageScale.floatValue() : 1f;
	}

	private float offsetX() {
		Place p = place;
		return p != null && p.offsetX != null ? p.offsetX.floatValue() : 0f;
	}

	private float offsetY() {
		Place p = place;
		return p != null && p.offsetY != null ? p.offsetY.floatValue() : 0f;
	}

	private float imageWidth() {
		Place p = place;
		return p != null && p.width != null ? p.width.floatValue() * scale() : 0f;
	}

	private float imageHeight() {
		Place p = place;
		return p != null && p.height != null ? p.height.floatValue() * scale() : 0f;
	}

	private Vector3 mapToWorld(float mapX, float mapY) {
		return new Vector3((mapX - offsetX()) * scale(), imageHeight() - (mapY - offsetY()) * scale(), 0f);
	}

	private Point worldToMap(Vector3 world) {
		return new Point(world.x / scale() + offsetX(), (imageHeight() - world.y) / scale() + offsetY());
	}

	/* Input, on the render thread. The fragment switches to the UI thread itself. */

	private boolean tapAt(float screenX, float screenY) {
		if (fragment.isPaused()) {
			return false;
		}
		Vector3 world = camera.unproject(new Vector3(screenX, screenY, 0f));
		Point map = worldToMap(world);

		Long noteId = moveNoteId;
		if (noteId != null) {
			moveNoteId = null;
			fragment.updateNotePosition(noteId.longValue(), map.x, map.y);
			return true;
		}

		for (MapExit e : exits) {
			if (e.isTapped(world, imageHeight())) {
				fragment.exitTapped(e);
				return true;
			}
		}

		HashMap<String, MapNote> notes = mapNotes;
		if (notes != null) {
			float radius = NOTE_TAP_RADIUS * camera.zoom;
			for (MapNote note : notes.values()) {
				if (mapToWorld(note.x, note.y).dst(world) <= radius) {
					fragment.mapNoteTapped(note);
					return true;
				}
			}
		}

		List<PlaceWatermark> marks = watermarks;
		if (marks != null) {
			for (PlaceWatermark w : marks) {
				if (w.getDefaultRect().contains(map.x, map.y)) {
					fragment.watermarkTapped(w);
					return true;
				}
			}
		}

		BoothWrapper booth = boothAt(map);
		if (booth != null) {
			fragment.boothTapped(booth);
			return true;
		}
		return false;
	}

	private boolean longPressAt(float screenX, float screenY) {
		if (fragment.isPaused()) {
			return false;
		}
		Point map = worldToMap(camera.unproject(new Vector3(screenX, screenY, 0f)));
		fragment.longTapAt(map.x, map.y, boothAt(map));
		return true;
	}

	/**
	 * The topmost booth under the point; booths arrive sorted by z, highest first.
	 */
	private BoothWrapper boothAt(Point map) {
		BoothWrapper[] all = booths;
		if (all != null) {
			for (BoothWrapper b : all) {
				if (b != null && (b.isRectangular || b.points != null) && b.pointIsInside(map)) {
					return b;
				}
			}
		}
		return null;
	}

	/* Camera */

	public void cameraRestarted(float x, float y, float size) {
		camera.position.set(x, y, 0f);
		camera.zoom = size;
		camera.update();
	}

	public void saveCameraDetails() {
		if (wrapper != null) {
			wrapper.setCameraDetails(camera.position.x, camera.position.y, camera.zoom);
		}
	}

	public void focusOnInitialBooth() {
		final BoothWrapper b = startBooth;
		if (b == null) {
			return;
		}
		final Vector3 centre = mapToWorld(b.boundsX + b.boundsWidth / 2f, b.boundsY + b.boundsHeight / 2f);
		fragment.postRunnable(new Runnable() {
			public void run() {
				camera.position.set(centre.x, centre.y, 0f);
				camera.update();
			}
		});
	}

	/**
	 * Drops everything held for the current place; runs on the render thread before the map is
	 * set up again.
	 */
	public void reset() {
		for (MapExit e : exits) {
			e.cleanup();
		}
		exits.clear();
		booths = null;
		route = null;
		mapNotes = null;
		watermarks = null;
		startBooth = null;
		endBooth = null;
		moveNoteId = null;
		ghostNote = null;
	}

	/* Data from the fragment, on the UI thread */

	/**
	 * Takes the place and centres the camera on its image.
	 */
	public void setPlace(Place p) {
		place = p;
		if (p.backgroundColor != null) {
			Color.argb8888ToColor(clearColor, 0xff000000 | p.backgroundColor.intValue());
		}
		final float x = imageWidth() / 2f;
		final float y = imageHeight() / 2f;
		fragment.postRunnable(new Runnable() {
			public void run() {
				camera.position.set(x, y, 0f);
				camera.update();
			}
		});
	}

	public void setBoothDefinitions(BoothWrapper[] boothWrappers) {
		booths = boothWrappers;
	}

	public void setSelectedExhibitor(String exhibitorId) {
		selectedExhibitor = exhibitorId;
	}

	public void setRoute(MapRoute r) {
		route = r;
	}

	public void setShowYouAreHere(boolean show) {
		showYouAreHere = show;
	}

	public void setShowStartAndEnd(boolean show) {
		showStartAndEnd = show;
	}

	/**
	 * The next tap on the map moves this note there.
	 */
	public void setMoveNoteId(Long id) {
		moveNoteId = id;
	}

	public void setStartBooth(BoothWrapper b) {
		startBooth = b;
	}

	public void setEndBooth(BoothWrapper b) {
		endBooth = b;
	}

	/**
	 * Updates the booths' start and visited flags from the current start booth and visits.
	 */
	public void refreshRenderBooths() {
		BoothWrapper[] all = booths;
		if (all == null) {
			return;
		}
		Set<String> visits = visited;
		for (BoothWrapper b : all) {
			if (b == null) {
				continue;
			}
			b.isStartPoint = b == startBooth;
			b.visited = b.exhibitorIds != null && !Collections.disjoint(b.exhibitorIds, visits);
		}
	}

	public void setMapNotes(HashMap<String, MapNote> notes) {
		mapNotes = notes;
	}

	public void setWatermarks(List<PlaceWatermark> marks) {
		watermarks = marks;
	}

	public void setBookmarks(HashSet<String> exhibitorIds) {
		bookmarks = exhibitorIds;
	}

	public void setVisited(HashSet<String> exhibitorIds) {
		visited = exhibitorIds;
	}

	public void setFilters(HashSet<String> exhibitorIds) {
		filters = exhibitorIds;
	}

	public void addMapExit(MapExit exit) {
		if (exit.dimensions == 0f) {
			exit.dimensions = EXIT_SIZE;
		}
		exits.add(exit);
	}

	public void setGhostNote(float x, float y) {
		ghostNote = new Point(x, y);
	}

	public void removeGhostNote() {
		ghostNote = null;
	}
}
