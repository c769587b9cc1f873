/*
 * Draws a recorded route on the map's current floor, split at currentIndex: the part up to that
 * index gets thick black segments and black markers, and the rest gets thin lines and white
 * markers. Each paint reads the coordinates again from the recording session and draws only the
 * points whose z equals the shown floor level. setCurrentIndex and setFollowingUser choose how
 * much counts as progress and whether an accent-centred marker shows the position; when not
 * following, a line joins the last point to the activity's current coordinate.
 */
package com.norlavik.android.mmt.presentation.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.norlavik.android.mmt.MeasurementActivity;
import com.norlavik.android.mmt.R;
import com.norlavik.android.mmt.presentation.IndoorsSurfaceFragment2;
import com.norlavik.android.mmt.service.RecordingManager.RecordingSession;
import com.norlavik.shared.Coordinate;
import com.norlavik.surface.library.IndoorsSurfaceOverlay;
import com.norlavik.surface.library.IndoorsSurfaceOverlayUtil;
import com.norlavik.surface.library.SurfacePainterConfiguration;
import com.norlavik.surface.library.SurfaceState;

import java.util.List;

public class RoutePathOverlay implements IndoorsSurfaceOverlay {

	private RecordingSession pathProvider;
	private List<Coordinate> path;
	private IndoorsSurfaceFragment2 fragment;
	private Coordinate anchor;
	/**
	 * The marker radius in building millimetres, converted to pixels on each paint.
	 */
	private final int radiusMm = 500;
	private Paint fillPaint;
	private Paint strokePaint;
	/**
	 * -1 leaves the whole route in the thin style; an index i draws points 0 to i and the segments
	 * up to i+1 in the thick style.
	 */
	private int currentIndex = -1;
	private boolean followingUser;

	private Paint accentPaint;

	public RoutePathOverlay(IndoorsSurfaceFragment2 fragment, RecordingSession pathProvider) {
		this.fragment = fragment;
		this.pathProvider = pathProvider;
	}

	@Override
	public void initialize(SurfacePainterConfiguration configuration) {
		anchor = null;

		fillPaint = new Paint();
		fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setColor(Color.WHITE);

		strokePaint = new Paint();
		strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setColor(Color.BLACK);

		accentPaint = new Paint();
		accentPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		accentPaint.setColor(fragment.getResources().getColor(R.color.indoors_blue));
		accentPaint.setStyle(Paint.Style.FILL);
		accentPaint.setStrokeWidth(1);
	}

	@Override
	public void paint(Canvas canvas, SurfaceState surfaceState) {
		path = pathProvider.getCoordinates();

		// Drawing is skipped without a path; an anchor alone draws nothing.
		if (path.isEmpty())
			return;

		long currentFloor = surfaceState.currentFloor.getLevel();
		// Millimetres to pixels: at 50 mm per pixel and zoom 2, the 500 mm radius gives 20 pixels.
		float markerRadius = (float) (radiusMm / surfaceState.currentTiles.getMmPerPixel() * surfaceState.mapZoomFactor);

		// The thin route is drawn first, so the thick part and the current markers paint on top of
		// it.
		drawPathOnFloor(canvas, surfaceState, currentFloor, markerRadius);
		drawLiveSegment(canvas, surfaceState, currentFloor, markerRadius);

		if (currentIndex == -1 && followingUser) {
			drawCurrentMarker(surfaceState, canvas, path.get(0), markerRadius);
		}

		drawMarkers(canvas, surfaceState, currentFloor, markerRadius);

		// When the step after currentIndex changes floor, the next point gets the current-position
		// marker; drawCurrentMarker does not check that point against the shown floor.
		if (isNextOnDifferentFloor()) {
			Coordinate currentPos = path.get(currentIndex + 1);
			drawCurrentMarker(surfaceState, canvas, currentPos, markerRadius);
		}
	}

	private boolean isNextOnDifferentFloor() {
		// currentIndex <= size - 2 keeps currentIndex + 1 a valid index.
		return currentIndex != -1 && currentIndex <= path.size() - 2 && path.get(currentIndex + 1).z != path.get(currentIndex).z;
	}

	private void drawPathOnFloor(Canvas canvas, SurfaceState surfaceState, long currentFloor, float markerRadius) {
		// segments
		for (int i = 0; i < path.size(); i++) {
			Coordinate coord = path.get(i);
			if (coord.z == currentFloor) {
				// A segment ending at i is thin only when i > currentIndex + 1; with currentIndex
				// 2 the thin route starts at segment 3 to 4, and segment 2 to 3 is left to
				// drawMarkers.
				if (i > 0 && i > currentIndex + 1) {
					Coordinate previous = path.get(i - 1);
					if (previous.z == currentFloor) {
						drawHighlightSegment(surfaceState, canvas, previous, coord);
					}
				}
			}
		}
		// points
		for (int i = 0; i < path.size(); i++) {
			Coordinate coord = path.get(i);
			if (coord.z == currentFloor) {
				// Point 0 is always drawn as a white marker, so the start of the route stays
				// visible before any progress.
				if (i == 0 || (i > 0 && i > currentIndex + 1)) {
					drawHighlightPoint(surfaceState, canvas, coord, markerRadius);
				}
			}
		}
	}

	private void drawLiveSegment(Canvas canvas, SurfaceState surfaceState, long currentFloor, float markerRadius) {
		// live drawing
		if (!followingUser) {
			// Requires the hosting activity to be a MeasurementActivity; the live line and the
			// last point appear only when both ends lie on the shown floor.
			Coordinate lastCoordinate = path.get(path.size() - 1);
			Coordinate currentPos = ((MeasurementActivity) fragment.getActivity()).getCurrentCoordinate();

			// same floor
			if (lastCoordinate.z == currentFloor && currentPos.z == currentFloor) {
				drawHighlightSegment(surfaceState, canvas, lastCoordinate, currentPos);
				drawHighlightPoint(surfaceState, canvas, lastCoordinate, markerRadius);
			}
		}
	}

	private void drawMarkers(Canvas canvas, SurfaceState surfaceState, long currentFloor, float markerRadius) {
		for (int i = 0; i < path.size(); i++) {
			Coordinate coordinate = path.get(i);
			if (coordinate.z == currentFloor) {
				// segments up to the current index
				if (i <= currentIndex && i < path.size() - 1) {
					Coordinate next = path.get(i + 1);
					if (next.z == currentFloor) {
						drawSegmentWithMarkers(surfaceState, canvas, coordinate, next, markerRadius);
					}
				}
				// points up to the current index
				if (i <= currentIndex && i <= path.size() - 1) {
					drawPoint(surfaceState, canvas, coordinate, markerRadius);
				}
			}
		}

	}

	private void drawSegmentWithMarkers(SurfaceState surfaceState, Canvas canvas, final Coordinate coordinate1, final Coordinate coordinate2, float markerRadius) {
		// segment
		drawSegment(surfaceState, canvas, coordinate1, coordinate2);

		// point
		drawPoint(surfaceState, canvas, coordinate1, markerRadius);
		if (followingUser) {
			drawCurrentMarker(surfaceState, canvas, coordinate2, markerRadius);
		} else {
			drawPoint(surfaceState, canvas, coordinate2, markerRadius);
		}
	}

	private void drawSegment(SurfaceState surfaceState, Canvas canvas, final Coordinate coordinate1, final Coordinate coordinate2) {
		IndoorsSurfaceOverlayUtil.CanvasCoordinate start = IndoorsSurfaceOverlayUtil.buildingCoordinateToCanvasAbsolute(surfaceState, coordinate1);
		IndoorsSurfaceOverlayUtil.CanvasCoordinate end = IndoorsSurfaceOverlayUtil.buildingCoordinateToCanvasAbsolute(surfaceState, coordinate2);
		// strokePaint is shared by all the draw methods, so each one sets the width and style it
		// needs before drawing.
		strokePaint.setStrokeWidth(14f);
		canvas.drawLine(start.x, start.y, end.x, end.y, strokePaint);
	}

	private void drawPoint(SurfaceState surfaceState, Canvas canvas, final Coordinate coordinate, float markerRadius) {
		IndoorsSurfaceOverlayUtil.CanvasCoordinate point = IndoorsSurfaceOverlayUtil.buildingCoordinateToCanvasAbsolute(surfaceState, coordinate);
		strokePaint.setStyle(Paint.Style.FILL);
		strokePaint.setStrokeWidth(1);
		canvas.drawCircle(point.x, point.y, markerRadius, strokePaint);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(2);
		canvas.drawCircle(point.x, point.y, markerRadius, strokePaint);
	}

	private void drawHighlightSegment(SurfaceState surfaceState, Canvas canvas, final Coordinate coordinate1, final Coordinate coordinate2) {
		IndoorsSurfaceOverlayUtil.CanvasCoordinate start = IndoorsSurfaceOverlayUtil.buildingCoordinateToCanvasAbsolute(surfaceState, coordinate1);
		IndoorsSurfaceOverlayUtil.CanvasCoordinate end = IndoorsSurfaceOverlayUtil.buildingCoordinateToCanvasAbsolute(surfaceState, coordinate2);
		strokePaint.setStrokeWidth(3f);
		canvas.drawLine(start.x, start.y, end.x, end.y, strokePaint);
	}

	private void drawHighlightPoint(SurfaceState surfaceState, Canvas canvas, final Coordinate coordinate, float markerRadius) {
		IndoorsSurfaceOverlayUtil.CanvasCoordinate point = IndoorsSurfaceOverlayUtil.buildingCoordinateToCanvasAbsolute(surfaceState, coordinate);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setStrokeWidth(1);
		canvas.drawCircle(point.x, point.y, markerRadius, fillPaint);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(2);
		canvas.drawCircle(point.x, point.y, markerRadius, strokePaint);
	}

	// accentuated marker drawing on current position
	private void drawCurrentMarker(SurfaceState surfaceState, Canvas canvas, final Coordinate coordinate, float markerRadius) {
		IndoorsSurfaceOverlayUtil.CanvasCoordinate absolute1 = IndoorsSurfaceOverlayUtil.buildingCoordinateToCanvasAbsolute(surfaceState, coordinate);
		drawHighlightPoint(surfaceState, canvas, coordinate, markerRadius);
		// A half-radius accent dot over the white marker sets the current position apart from the
		// other points.
		canvas.drawCircle(absolute1.x, absolute1.y, markerRadius / 2, accentPaint);
	}

	public void clearAnchor() {
		anchor = null;
	}

	@Override
	public void destroy() {
		if (path != null) {
			path.clear();
			path = null;
		}
	}

	public Coordinate getAnchor() {
		return anchor;
	}

	/**
	 * The anchor is only stored and returned; initialize and clearAnchor reset it to null.
	 */
	public void setAnchor(Coordinate anchor) {
		this.anchor = anchor;
	}

	public void setFollowingUser(boolean following) {
		this.followingUser = following;
	}

	public void setCurrentIndex(int index) {
		this.currentIndex = index;
	}

}
