/*
 * Shows a small map with no gestures of places, circles, rectangles and route polygons, and in
 * animated mode swaps the live map for a snapshot bitmap. Callers collect overlays in a
 * MapOptionsBuilder and pass it to showMap. showMap adds a SupportMapFragment if none exists,
 * draws each overlay once the map is ready, and moves the camera once the view has a nonzero size,
 * reported through sizeListener. Each MapOverlay both draws itself and widens a
 * LatLngBounds.Builder, which buildCameraUpdate grows to leave room for marker bitmaps. Without a
 * map, options.title is loaded into the image view instead.
 */
package com.calmevo.orderahead.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.koushikdutta.ion.Ion;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.ViewUtils;
import com.calmevo.orderahead.model.GeoPolygon;

import java.util.ArrayList;
import java.util.List;

public class MapContainerLayout extends FrameLayout {
  /**
   * Set in onMapReady. Non-animated maps keep it, so every resize refits the camera; animated maps
   * clear it after the first nonzero size.
   */
  private SizeChangeListener sizeListener;

  public MapContainerLayout(Context context) {
    super(context);
  }

  public MapContainerLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Creates a map icon with a specific scale and default anchor point.
   *
   * @see MarkerIcon
   */
  public static MarkerIcon createScaledIcon(Context context, int drawableId, double scale) {
    // Takes MarkerIcon's default anchor, bottom centre (0.5, 1), so the bottom tip of the icon
    // sits on the point.
    return new MarkerIcon(ViewUtils.scaleDrawable(ContextCompat.getDrawable(context, drawableId), scale));
  }

  /**
   * Returns the place marker.
   *
   * @see #createScaledIcon(android.content.Context, int, double)
   */
  public static MarkerIcon placeMarkerIcon(Context context) {
    return createScaledIcon(context, R.drawable.oa_map_marker_place, 0.9);
  }

  /**
   * Returns the user marker.
   *
   * @see MarkerIcon
   */
  public static MarkerIcon userMarkerIcon(Context context) {
    // Anchored at its centre (0.5, 0.5) rather than its bottom, and scaled by 1.2.
    return new MarkerIcon(ViewUtils.scaleDrawable(ContextCompat.getDrawable(context, R.drawable.oa_map_marker_user), 1.2), 0.5f, 0.5f);
  }

  /**
   * Only removes the map fragment, leaving the image view behind it on show; the host context must
   * be an Activity for the cast.
   */
  private void replaceFragment(final FragmentManager fragmentManager, final Fragment fragment) {
    AppUtils.runIfAlive((Activity) getContext(), new Runnable() {
      @Override
      public void run() {
        fragmentManager.beginTransaction().remove(fragment).commit();
      }
    });
  }

  public void showMap(final FragmentManager fragmentManager, final MapOptionsBuilder options) {
    final ImageView mapImage = (ImageView) findViewById(R.id.map_image);
    final View mapLoaderBackground = findViewById(R.id.map_loader_background);

    SupportMapFragment mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.map_fragment);

    // A fragment is created only when the container has none and Play services are available;
    // otherwise mapFragment stays null and the image path at the end runs.
    if (mapFragment == null && AppUtils.isPlayServicesAvailable()) {
      mapFragment = SupportMapFragment.newInstance();

      final SupportMapFragment newFragment = mapFragment;

      AppUtils.runIfAlive((Activity) getContext(), new Runnable() {
        @Override
        public void run() {
          fragmentManager.beginTransaction().add(R.id.map_fragment, newFragment).commit();
          // executePendingTransactions applies the add at once rather than on a later pass of the
          // main thread.
          fragmentManager.executePendingTransactions();
        }
      });
    }

    // Fallback when no live map can be shown. With a non-null title, the loader background is made
    // visible and Ion loads the title into map_image; with a null title nothing is shown.
    final Runnable loadImage = new Runnable() {
      @Override
      public void run() {
        if (options.title != null) {
          mapLoaderBackground.setVisibility(VISIBLE);

          Ion.with(mapImage).load(options.title);
        }
      }
    };

    if (mapFragment != null) {
      final SupportMapFragment readyFragment = mapFragment;

      mapFragment.getMapAsync(new OnMapReadyCallback() {

        @Override
        public void onMapReady(final GoogleMap map) {
          if (map != null) {
            removeView(mapLoaderBackground);

            // Clears overlays left by an earlier showMap call on a reused fragment before the new
            // ones are drawn.
            map.clear();
            map.getUiSettings().setMapToolbarEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setAllGesturesEnabled(false);
            // Returning true consumes the click, so the map neither centres on the marker nor
            // opens its info window; this listener is replaced below when a tap listener is set.
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
              @Override
              public boolean onMarkerClick(Marker marker) {
                return true;
              }
            });

            for (MapOverlay overlay : options.overlays) {
              overlay.addToMap(map, getContext());
            }

            if (options.tapListener != null) {
              map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                  options.tapListener.onMapTap();
                }
              });
              // Returning false lets the map's default marker handling run after the tap listener.
              map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                  options.tapListener.onMapTap();
                  /* true if we have completely handled the event, false if we want the default behavior */
                  return false;
                }
              });
            }

            sizeListener = new SizeChangeListener() {
              @Override
              public void onSizeChanged(final int w, final int h, int oldw, int oldh) {
                // A zero size means the view is not laid out yet, and the camera update needs real
                // pixel sizes, so nothing happens until onSizeChanged delivers them.
                if (w > 0 && h > 0) {
                  // Clearing the field stops onSizeChanged from forwarding, so an animated map is
                  // framed only once; this call still finishes with the current size.
                  if (options.animated) {
                    if (sizeListener != null) {
                      // remove the size listener after it has been fulfilled
                      sizeListener = null;
                    }
                  }

                  map.moveCamera(buildCameraUpdate(options, w, h));

                  if (options.animated) {
                    // The snapshot is taken only after the tiles have loaded, so the bitmap shows
                    // the rendered map; the fragment is then removed, leaving the static image.
                    map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                      @Override
                      public void onMapLoaded() {
                        map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                          @Override
                          public void onSnapshotReady(Bitmap bitmap) {
                            mapImage.setImageBitmap(bitmap);

                            replaceFragment(fragmentManager, readyFragment);
                          }
                        });
                      }
                    });
                  }
                }
              }
            };

            // Tried at once with the current size; if the view is not laid out yet, onSizeChanged
            // calls the listener later.
            sizeListener.onSizeChanged(getWidth(), getHeight(), 0, 0);
          } else {
            // A null map is handled like missing Play services: the fragment is removed and the
            // image fallback runs.
            replaceFragment(fragmentManager, readyFragment);

            loadImage.run();
          }
        }
      });
    } else {
      loadImage.run();
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // Forwards only while the field is set; animated maps clear it after framing once.
    if (sizeListener != null) {
      sizeListener.onSizeChanged(w, h, oldw, oldh);
    }
  }

  /**
   * Example: a single PlaceOverlay is centred at zoom 14.75, while a place plus a circle is framed
   * by bounds. With no overlays, builder.build in fitBounds throws IllegalStateException, because
   * LatLngBounds.Builder needs at least one point.
   */
  private CameraUpdate buildCameraUpdate(final MapOptionsBuilder options, final int w, final int h) {
    CameraUpdate cameraUpdate;

    // determine the map bounds from the overlays
    if (options.overlays.size() == 1 && options.overlays.get(0) instanceof PlaceOverlay) {
      // single point just needs to be centered on
      cameraUpdate = CameraUpdateFactory.newLatLngZoom(options.overlays.get(0).getCenter(), 14.75f);
    } else {
      LatLngBounds.Builder builder = new LatLngBounds.Builder();

      for (MapOverlay overlay : options.overlays) {
        overlay.extendBounds(builder);
      }

      /**
       * algorithm:
       * 1. build initial bounds from the overlays
       * 2. iterate over the overlays again, adding projected bounds based on marker size
       * 3. zoom to the resulting bounds
       */

      final int passes = 2;

      // Each pass recomputes degrees per pixel from the bounds widened by the previous pass, so
      // marker padding keeps up with the wider span; the builder only ever grows.
      for (int i = 0; i < passes; i++) {
        fitBounds(options, w, h, builder);
      }

      // The explicit width and height let the update be built for this view's size, with 15 dp of
      // padding at the edges.
      cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), w, h, (int) AppUtils.dpToPx(15.0F));
    }
    return cameraUpdate;
  }

  /**
   * Converts pixels to degrees linearly. For example, 0.01 degrees of latitude over h = 500 px
   * gives 0.00002 degrees per pixel, which each overlay uses to include its marker's extent.
   */
  private void fitBounds(final MapOptionsBuilder options, final int w, final int h, LatLngBounds.Builder builder) {
    final LatLngBounds bounds = builder.build();

    final double deltaLatPix = (bounds.northeast.latitude - bounds.southwest.latitude) / h;
    final double deltaLonPix = (bounds.northeast.longitude - bounds.southwest.longitude) / w;

    for (MapOverlay overlay : options.overlays) {
      overlay.extendBoundsByOffset(builder, deltaLatPix, deltaLonPix);
    }
  }

  /**
   * Builds the map from the options.
   */
  public static class MapOptionsBuilder {
    private List<MapOverlay> overlays;
    /**
     * Used only when no live map is shown, as the source Ion loads into map_image.
     */
    private String title;
    /**
     * Defaults to true: after the first fit, the live map is replaced by a snapshot.
     */
    private boolean animated;
    /**
     * When null, map taps do nothing and marker taps are consumed.
     */
    private MapTapListener tapListener;

    public MapOptionsBuilder() {
      overlays = new ArrayList<>();
      animated = true;
    }

    public MapOptionsBuilder addPlace(double lat, double lon, MarkerIcon markerIcon) {
      overlays.add(new PlaceOverlay(lat, lon, markerIcon));
      return this;
    }

    public MapOptionsBuilder setTitle(String title) {
      this.title = title;
      return this;
    }

    public MapOptionsBuilder setTapListener(MapTapListener tapListener) {
      this.tapListener = tapListener;
      return this;
    }

    public MapOptionsBuilder addCircle(double lat, double lon, double meterRadius) {
      overlays.add(new CircleOverlay(lat, lon, meterRadius));
      return this;
    }

    public MapOptionsBuilder addRectangle(double lat1, double lon1, double lat2, double lon2) {
      overlays.add(new RectangleOverlay(lat1, lon1, lat2, lon2));
      return this;
    }

    public MapOptionsBuilder addRoute(GeoPolygon route) {
      overlays.add(new RouteOverlay(route));
      return this;
    }

    public MapOptionsBuilder setAnimated(boolean animated) {
      this.animated = animated;
      return this;
    }
  }

  /**
   * A marker bitmap plus its anchor, given as fractions of the bitmap's width and height, where
   * (0, 0) is the top-left corner and (1, 1) the bottom-right.
   */
  public static class MarkerIcon {
    private Bitmap bitmap;
    private Float anchorX;
    private Float anchorY;

    public MarkerIcon(Bitmap bitmap) {
      this(bitmap, 0.5f, 1f);
    }

    public MarkerIcon(Bitmap bitmap, float anchorX, float anchorY) {
      this.bitmap = bitmap;
      this.anchorX = anchorX;
      this.anchorY = anchorY;
    }
  }

  private static abstract class MapOverlay {
    protected abstract LatLng getCenter();

    protected abstract void addToMap(GoogleMap map,
                                     Context context);

    /**
     * Adds the overlay's own points, once per overlay, before any extendBoundsByOffset pass runs.
     */
    protected abstract void extendBounds(LatLngBounds.Builder builder);

    /**
     * @param latInc the "latitude" delta per single pixel
     * @param lonInc the "longitude" delta per single pixel
     */
    protected void extendBoundsByOffset(LatLngBounds.Builder builder,
                                        double latInc, double lonInc) {
    }
  }

  private static class PlaceOverlay extends MapOverlay {
    private LatLng position;
    private MarkerIcon icon;

    private PlaceOverlay(double lat, double lon, MarkerIcon icon) {
      this.position = new LatLng(lat, lon);
      this.icon = icon;
    }

    @Override
    protected void addToMap(GoogleMap map,
                            Context context) {
      MarkerOptions markerOptions = new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromBitmap(icon.bitmap));
      if (icon.anchorY != null && icon.anchorX != null) {
        markerOptions.anchor(icon.anchorX, icon.anchorY);
      }
      map.addMarker(markerOptions);
    }

    @Override
    protected void extendBounds(LatLngBounds.Builder builder) {
      // add initial bounding points based just on the lat/lon
      builder.include(position);
    }

    /**
     * Worked example: a 60 px tall bitmap with anchorY 1 at 0.00002 degrees per pixel adds nothing
     * south of the point and 0.0012 degrees north, matching a marker drawn above its tip. An
     * anchorX of 0.5 splits the width equally east and west.
     */
    @Override
    protected void extendBoundsByOffset(LatLngBounds.Builder builder, double latInc, double lonInc) {
      // add marker-based offsets to the bounds
      builder.include(new LatLng(position.latitude - (1f - icon.anchorY) * icon.bitmap.getHeight() * latInc,
                           position.longitude - icon.anchorX * icon.bitmap.getWidth() * lonInc));
      //noinspection SuspiciousNameCombination
      builder.include(new LatLng(position.latitude + icon.anchorY * icon.bitmap.getHeight() * latInc,
                           position.longitude + (1f - icon.anchorX) * icon.bitmap.getWidth() * lonInc));
    }

    @Override
    protected LatLng getCenter() {
      return position;
    }
  }

  /**
   * Draws a filled circle with no stroke; it inherits the no-op extendBoundsByOffset, so the
   * marker-padding passes add nothing for it.
   */
  private static class CircleOverlay extends MapOverlay {
    /**
     * The caller passes the radius in meters, as the circle and extendBounds use it.
     */
    private Double radius; // in meters
    private LatLng center;

    private CircleOverlay(double lat, double lon, double meterRadius) {
      this.radius = meterRadius;
      this.center = new LatLng(lat, lon);
    }

    @Override
    protected void addToMap(GoogleMap map,
                            Context context) {
      CircleOptions circleOptions;
      circleOptions = new CircleOptions()
          .center(center)
          .radius(radius)
          .fillColor(context.getResources().getColor(R.color.translucent_delivery_radius))
          .strokeWidth(0.0F);
      map.addCircle(circleOptions);
    }

    /**
     * circles are only bounded by their radius at the centre
     */
    @Override
    protected void extendBounds(LatLngBounds.Builder builder) {
      // Only the north and south points are included, each offset by the radius converted to miles
      // and then to degrees; the circle's east and west edges are not added.
      final double offset = AppUtils.milesToDegrees(AppUtils.metersToMiles(radius));
      builder.include(new LatLng(center.latitude + offset, center.longitude));
      builder.include(new LatLng(center.latitude - offset, center.longitude));
    }

    @Override
    protected LatLng getCenter() {
      return center;
    }
  }

  private static class RectangleOverlay extends MapOverlay {
    private LatLng corner1;
    private LatLng corner2;

    private RectangleOverlay(double lat1, double lon1, double lat2, double lon2) {
      this.corner1 = new LatLng(lat1, lon1);
      this.corner2 = new LatLng(lat2, lon2);
    }

    @Override
    protected void addToMap(GoogleMap map, Context context) {
      PolygonOptions polygonOptions;
      // The ring lists four corners and repeats corner1 to close; the middle two mix one corner's
      // latitude with the other's longitude, so the rectangle stays aligned to the axes.
      polygonOptions = new PolygonOptions()
          .add(corner1,
              new LatLng(corner1.latitude, corner2.longitude),
              corner2,
              new LatLng(corner2.latitude, corner1.longitude),
              corner1)
          .fillColor(context.getResources().getColor(R.color.translucent_delivery_radius))
          .strokeWidth(0.0F);
      map.addPolygon(polygonOptions);
    }

    @Override
    protected void extendBounds(LatLngBounds.Builder builder) {
      builder.include(corner1);
      builder.include(corner2);
    }

    @Override
    protected LatLng getCenter() {
      // Example: corners (10, 20) and (12, 24) give the centre (11, 22).
      return new LatLng((corner2.latitude + corner1.latitude) / 2, (corner2.longitude + corner1.longitude) / 2);
    }
  }

  private static class RouteOverlay extends MapOverlay {
    private GeoPolygon route;

    private RouteOverlay(GeoPolygon route) {
      this.route = route;
    }

    @Override
    protected void extendBounds(LatLngBounds.Builder builder) {
      // Only the two corners of the route's bounding box are included, not each vertex.
      LatLngBounds bounds = route.bounds();
      builder.include(bounds.southwest);
      builder.include(bounds.northeast);
    }

    @Override
    protected void addToMap(GoogleMap map, Context context) {
      PolygonOptions polygonOptions = new PolygonOptions().fillColor(context.getResources().getColor(R.color.translucent_delivery_radius))
              .strokeWidth(0.0F);
      for (int i = 0; i < route.vertexCount(); i++) {
        LatLng latlng = route.vertex(i);
        polygonOptions.add(new LatLng(latlng.latitude, latlng.longitude));
      }
      map.addPolygon(polygonOptions);
    }

    @Override
    protected LatLng getCenter() {
      return route.bounds().getCenter();
    }
  }

  /**
   * Called for a tap on the map or on any marker.
   */
  public interface MapTapListener {
    void onMapTap();
  }

  public interface SizeChangeListener {
    void onSizeChanged(int w, int h, int oldw, int oldh);
  }
}
