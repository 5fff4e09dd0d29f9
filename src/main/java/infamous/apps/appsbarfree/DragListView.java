package infamous.apps.appsbarfree;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

public class DragListView extends ListView {

  /**
   * Kept for building the floating ImageView, opening SQLiteBase and starting BarsService.
   */
  private Context context;
  private Resources res;
  /**
   * Width in pixels of the 50dp drag handle strip at the right edge of the list.
   */
  private float iconWidth;
  /**
   * Width in pixels of the 150dp strip holding all row icons; presses left of it are treated as
   * ordinary list scrolling.
   */
  private float allIconsWidth;
  /**
   * Set on every ACTION_DOWN by onInterceptTouchEvent and read by onTouchEvent for the rest of
   * that gesture.
   */
  private boolean isInMoveArea;
  /**
   * Taken from the adapter on the drag's ACTION_DOWN; MOVE and UP index into it with adapter
   * positions from computePosition.
   */
  private ArrayList<App> allApps;
  /**
   * Snapshot overlay, added to the parent FrameLayout on ACTION_DOWN and removed after release.
   */
  private ImageView floatingView;
  /**
   * Adapter positions of the pressed row, the row under the finger and the release row; all three
   * go back to 0 after a drag.
   */
  private int downPosition = 0;
  private int currentPosition = 0;
  private int upPosition = 0;
  /**
   * Views at those positions; a non-null downView marks that a drag really started, and it gates
   * moving and removing floatingView.
   */
  View downView;
  View currentView;
  View upView;

  public DragListView(Context context) {
    super(context);
    init(context);
  }

  public DragListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public DragListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  /**
   * All three constructors call this, so the strip widths are in pixels before any touch arrives.
   */
  private void init(Context context) {
    this.context = context;
    res = context.getResources();
    // Example at density 3.0: iconWidth is 150px and allIconsWidth 450px.
    iconWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, res.getDisplayMetrics());
    allIconsWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150f, res.getDisplayMetrics());
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Only the press is examined; once it is intercepted, the rest of the gesture is delivered to
    // onTouchEvent.
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      // A touch between the strips, which the row's children may leave to onTouchEvent, is no drag.
      isInMoveArea = false;
      //touch inside the move handle area
      if (ev.getX() > getWidth() - iconWidth) {
        isInMoveArea = true;
        return true;
        // touch left of all the row icons
      } else if (ev.getX() < getWidth() - allIconsWidth) {
        isInMoveArea = false;
        return true;
      }
    }
    // Presses in the middle strip, and every event that isn't a press, are not intercepted here.
    return false;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Without a handle press, or with no rows to measure, the default ListView behavior runs and
    // the event is still reported as consumed.
    if (!isInMoveArea || getChildCount() <= 0) {
      super.onTouchEvent(ev);
      return true;
    }

    //count row height
    float itemH = getChildAt(0).getHeight();

    //drawing item
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      // The reorder on release edits the list returned here and then calls notifyDataSetChanged on
      // the same adapter.
      allApps = ((FragmentOrder.OrderListAdapter) getAdapter()).getListOfApps();
      // Child index is the adapter position minus the first visible position, because getChildAt
      // only knows laid-out rows.
      downPosition = computePosition(itemH, ev.getY());
      //skip invisible items
      int downPositionInView = downPosition - getFirstVisiblePosition();
      downView = getChildAt(downPositionInView);
      // A press below the last row, or on a row without a view, starts no drag: downView stays
      // null, so no overlay is made and no reorder is done on release.
      if (downView == null || downPosition >= allApps.size()) {
        return true;
      }
      // Rebuilding the drawing cache makes the snapshot show the row as it looks now, not a stale
      // cached image.
      downView.destroyDrawingCache();
      downView.setDrawingCacheEnabled(true);
      downView.buildDrawingCache();
      floatingView = new ImageView(context);
      // The overlay spans the full width and exactly one row's height.
      FrameLayout.LayoutParams floatingViewLP = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) itemH);
      floatingView.setLayoutParams(floatingViewLP);
      ((FrameLayout) getParent()).addView(floatingView);
      // The overlay shows a bitmap of the pressed row's whole drawing cache.
      Bitmap bitmap = Bitmap.createBitmap(downView.getDrawingCache(), 0, 0, downView.getWidth(), downView.getHeight());
      floatingView.setImageBitmap(bitmap);
      floatingView.setAlpha(0.6f);
      floatingView.setX(0);
      // The overlay's top edge sits at the finger's Y; MOVE keeps it there.
      floatingView.setY(ev.getY());
      // Returning false lets touches on the overlay fall through instead of being consumed by it.
      floatingView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          return false;
        }
      });
    }

    //moving item
    if (ev.getAction() == MotionEvent.ACTION_MOVE) {
      // Recomputed on every move, so the highlighted target follows the finger and the scroll.
      currentPosition = computePosition(itemH, ev.getY());
      //skip invisible items
      int currentPositionInView = currentPosition - getFirstVisiblePosition();
      currentView = getChildAt(currentPositionInView);

      // The overlay only exists when the press started a drag.
      if (downView != null) {
        floatingView.setX(0);
        floatingView.setY(ev.getY());
      }
      // Stops before indexing past the list when the finger is below the last row or over an area
      // with no row view.
      if (currentView == null || downPosition >= allApps.size() || currentPosition >=allApps.size()) {
        return true;
      }

      App moveApp = allApps.get(currentPosition);
      App downApp = allApps.get(downPosition);

      String downAppCat = downApp.getCategory();
      String downAppDependence = downApp.getDependence();
      String moveAppCat = moveApp.getCategory();
      String moveAppDependence = moveApp.getDependence();

      // A row counts as folder when its category is "fld" and as in a folder when its dependence
      // is non-empty; the branches below pick markers from these flags.
      boolean downAppIsFolder = downAppCat.equals("fld");
      boolean moveAppIsFolder = moveAppCat.equals("fld");
      boolean downAppIsInFolder = !downAppDependence.equals("");
      boolean moveAppIsFromDownFolder = false;
      // True when the dragged row is a folder and the target shares its dependence, that is, the
      // target is one of the dragged folder's own members.
      if(downAppIsFolder && moveAppDependence.equals(downAppDependence)) {
        moveAppIsFromDownFolder = true;
      }
      boolean moveAppIsInFolder = !moveAppDependence.equals("");

      // Marker backgrounds for the target row; which one is shown depends on the dragged and
      // target kinds and on the half of the row under the finger.
      Drawable moveUW = res.getDrawable(R.drawable.move_uw);
      Drawable moveDW = res.getDrawable(R.drawable.move_dw);
      Drawable moveUB = res.getDrawable(R.drawable.move_ub);
      Drawable moveDB = res.getDrawable(R.drawable.move_db);
      Drawable moveUDB = res.getDrawable(R.drawable.move_udb);
      Drawable moveDDB = res.getDrawable(R.drawable.move_ddb);
      Drawable moveUDBWH = res.getDrawable(R.drawable.move_udbwh);
      Drawable moveDBWH = res.getDrawable(R.drawable.move_dbwh);

      // c is the child index and globalPos the matching adapter position; both advance together
      // over every visible row.
      int c = 0;
      int globalPos = getFirstVisiblePosition();
      while (c < getChildCount()) {
        // Only the row under the finger gets a marker, and none when the finger is back over the
        // pressed row's own position.
        if (c == currentPositionInView && globalPos != downPosition) {
          // Three cases by kind of the dragged row: outside any folder, a member of a folder, or a
          // folder row.
          if(!downAppIsInFolder) {
            if(!moveAppIsInFolder) {
              if(isUp(itemH, ev.getY())) {
                currentView.setBackgroundDrawable(moveUW);
              } else {
                currentView.setBackgroundDrawable(moveDW);
              }
            } else if(moveAppIsFolder) {
              if(isUp(itemH, ev.getY())) {
                currentView.setBackgroundDrawable(moveUDBWH);
              } else {
                currentView.setBackgroundDrawable(moveDDB);
              }
            } else {
              // last is true when the target is the final member of its group: the next row has
              // another dependence, or there is no next row; e.g. rows [F, a, b, X] with a and b
              // under F make b last.
              boolean last = false;
              if(currentPosition + 1 <= allApps.size() - 1) {
                App nextApp = allApps.get(currentPosition + 1);
                if(!moveApp.getDependence().equals(nextApp.getDependence())) {
                  last = true;
                }
              } else {
                last = true;
              }
              if(isUp(itemH, ev.getY())) {
                currentView.setBackgroundDrawable(moveUB);
              } else {
                if(last) {
                  // The lower half of a group's last member gets its own marker, matching the drop
                  // rule that places an app dropped there outside the folder.
                  currentView.setBackgroundDrawable(moveDBWH);
                } else {
                  currentView.setBackgroundDrawable(moveDB);
                }
              }
            }
          } else if(downAppIsInFolder && !downAppIsFolder) {
            if(!moveAppIsInFolder) {
              if(isUp(itemH, ev.getY())) {
                currentView.setBackgroundDrawable(moveUW);
              } else {
                currentView.setBackgroundDrawable(moveDW);
              }
            } else if(moveAppIsFolder) {
              if(isUp(itemH, ev.getY())) {
                currentView.setBackgroundDrawable(moveUDBWH);
              } else {
                currentView.setBackgroundDrawable(moveDDB);
              }
            } else if(moveAppIsInFolder && !moveAppIsFolder && !downAppDependence.equals(moveAppDependence)) {
              boolean last = false;
              if (currentPosition + 1 <= allApps.size() - 1) {
                App nextApp = allApps.get(currentPosition + 1);
                if (!moveApp.getDependence().equals(nextApp.getDependence())) {
                  last = true;
                }
              } else {
                last = true;
              }
              if (isUp(itemH, ev.getY())) {
                currentView.setBackgroundDrawable(moveUB);
              } else {
                if (last) {
                  currentView.setBackgroundDrawable(moveDBWH);
                } else {
                  currentView.setBackgroundDrawable(moveDB);
                }
              }
            } else if(isUp(itemH, ev.getY())) {
              currentView.setBackgroundDrawable(moveUB);
            } else {
              currentView.setBackgroundDrawable(moveDB);
            }
          } else if(downAppIsFolder) {
            if(!moveAppIsInFolder) {
              if(isUp(itemH, ev.getY())) {
                currentView.setBackgroundDrawable(moveUW);
              } else {
                currentView.setBackgroundDrawable(moveDW);
              }
            } else if(moveAppIsFolder) {
              if(isUp(itemH, ev.getY())) {
                currentView.setBackgroundDrawable(moveUDB);
              } else {
                currentView.setBackgroundDrawable(moveDDB);
              }
            } else if(!moveAppIsFromDownFolder && moveAppIsInFolder && !moveAppIsFolder) {
              boolean last = false;
              if(currentPosition + 1 <= allApps.size() - 1) {
                App nextApp = allApps.get(currentPosition + 1);
                if(!moveApp.getDependence().equals(nextApp.getDependence())) {
                  last = true;
                }
              } else {
                last = true;
              }
              if(last) {
                if(isUp(itemH, ev.getY())) {
                  currentView.setBackgroundDrawable(moveUB);
                } else {
                  currentView.setBackgroundDrawable(moveDB);
                }
              }
            }
          }
        } else {
          // Every other visible row is reset to the plain color for its kind, clearing the marker
          // the finger left behind.
          App a = allApps.get(globalPos);
          if(a.getCategory().equals("fld")) {
            getChildAt(c).setBackgroundColor(res.getColor(R.color.adarkBlue));
          } else if(!a.getDependence().equals("")){
            getChildAt(c).setBackgroundColor(res.getColor(R.color.ablue));
          } else {
            getChildAt(c).setBackgroundColor(res.getColor(R.color.white));
          }
        }
        c++;
        globalPos++;
      }



      // Example with a 1000px list and 100px rows: Y above 850 scrolls down by two rows and Y
      // below 150 scrolls up by two rows.
      if (ev.getY() > getHeight() - itemH * (1.5f)) {
        smoothScrollByOffset(2);
      } if (ev.getY() < itemH * (1.5f)) {
        smoothScrollByOffset(-2);
      }
    }

    //dropping item (it may be 'cancel' situation too)
    if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
      // The release row is computed the same way as the press row, including the scroll offset.
      upPosition = computePosition(itemH, ev.getY());
      //skip invisible items
      int upPositionInView = upPosition - getFirstVisiblePosition();
      upView = getChildAt(upPositionInView);
      // Releasing on the pressed row, on no row view, or below the last row leaves the list
      // unchanged.
      if(downPosition != upPosition && downView != null && upView != null && downPosition < allApps.size() && upPosition < allApps.size()) {
        //doing the app changing
        App upApp = allApps.get(upPosition);
        App downApp = allApps.get(downPosition);

        String downAppCat = downApp.getCategory();
        String downAppDependence = downApp.getDependence();
        String upAppCat = upApp.getCategory();
        String upAppDependence = upApp.getDependence();

        boolean downAppIsFolder = downAppCat.equals("fld");
        boolean upAppIsFolder = upAppCat.equals("fld");
        boolean downAppIsInFolder = !downAppDependence.equals("");
        boolean upAppIsFromDownFolder = false;
        if(downAppIsFolder && upAppDependence.equals(downAppDependence)) {
          upAppIsFromDownFolder = true;
        }
        boolean upAppIsInFolder = !upAppDependence.equals("");

        //counting the items of the dragged folder
        int downAppCountPosition = 0;
        if(downAppIsFolder) {
          for(App a : allApps) {
            if(!a.getCategory().equals("fld") && a.getDependence().equals(downAppDependence)) {
              downAppCountPosition++;
            }
          }
        }

        //counting the items of the target folder
        int upAppCountPosition = 0;
        if(upAppIsFolder) {
          for (App a : allApps) {
            if (!a.getCategory().equals("fld") && a.getDependence().equals(upAppDependence)) {
              upAppCountPosition++;
            }
          }
        }

        // Whether the finger is in the upper half of the release row decides if the dragged item
        // goes before or after it.
        boolean isAboveUpItem = isUp(itemH, ev.getY());
        // Moving down: removing the dragged item shifts the target back by one, so upPosition - 1
        // inserts before the target and upPosition after it; e.g. [A,B,C,D] with A dragged onto C:
        // after removal C sits at 1, giving [B,A,C,D] above or [B,C,A,D] below.
        if(downPosition < upPosition) {
          if(downAppIsFolder && upAppIsFolder) {
            // The block is copied, removed by repeatedly deleting the element at downPosition,
            // then reinserted by adding its items last-to-first at one index, which keeps their
            // original order.
            ArrayList<App> tempApps = new ArrayList<>();
            for(int i = downPosition; i <= downPosition + downAppCountPosition; i++) {
              tempApps.add(allApps.get(i));
            }
            for(int i = downPosition + downAppCountPosition; i >= downPosition; i--) {
              allApps.remove(downPosition);
            }
            if(isAboveUpItem) {
              for(int i = tempApps.size() - 1; i >= 0; i--) {
                // Example: folder F with members x,y at 0..2, target C at 3: after removal C is at
                // 0 and 3 - 1 - 2 = 0 puts the block right before C.
                allApps.add(upPosition - 1 - (tempApps.size() - 1), tempApps.get(i));
              }
            } else {
              for (int i = tempApps.size() - 1; i >= 0; i--) {
                // Adding upAppCountPosition lets the block land after the target folder's members
                // instead of splitting that folder.
                allApps.add(upPosition - (tempApps.size() - 1) + upAppCountPosition, tempApps.get(i));
              }
            }
          } else if(!downAppIsInFolder && upAppIsFolder) {
            allApps.remove(downPosition);
            if (isAboveUpItem) {
              downApp.setDependence("");
              allApps.add(upPosition - 1, downApp);
            } else {
              downApp.setDependence(upApp.getDependence());
              allApps.add(upPosition, downApp);
            }
          } else if(downAppIsFolder && !upAppIsInFolder) {
            ArrayList<App> tempApps = new ArrayList<>();
            for (int i = downPosition; i <= downPosition + downAppCountPosition; i++) {
              tempApps.add(allApps.get(i));
            }
            for (int i = downPosition + downAppCountPosition; i >= downPosition; i--) {
              allApps.remove(downPosition);
            }
            if(isAboveUpItem) {
              for(int i = tempApps.size() - 1; i >= 0; i--) {
                allApps.add(upPosition - 1 - (tempApps.size() - 1), tempApps.get(i));
              }
            } else {
              for(int i = tempApps.size() - 1; i >= 0; i--) {
                allApps.add(upPosition - (tempApps.size() - 1), tempApps.get(i));
              }
            }
          } else if(!downAppIsInFolder && !upAppIsInFolder) {
            allApps.remove(downPosition);
            if(isAboveUpItem) {
              allApps.add(upPosition - 1, downApp);
            } else {
              allApps.add(upPosition, downApp);
            }
          } else if(downAppIsFolder && !upAppIsFolder && upAppIsInFolder && !upAppIsFromDownFolder) {
            boolean last = false;
            if(upPosition + 1 <= allApps.size() - 1) {
              App nextApp = allApps.get(upPosition + 1);
              if(!upApp.getDependence().equals(nextApp.getDependence())) {
                last = true;
              }
            } else {
              last = true;
            }
            if(last) {
              if (isAboveUpItem) {
                ArrayList<App> tempApps = new ArrayList<>();
                for (int i = downPosition; i <= downPosition + downAppCountPosition; i++) {
                  tempApps.add(allApps.get(i));
                }

                for (int i = downPosition + downAppCountPosition; i >= downPosition; i--) {
                  allApps.remove(downPosition);
                }

                // The first row whose dependence equals the target's is the insertion point for
                // the dragged block; the index stays 0 when none is found.
                int firstFolderItemPos = 0;
                for(int i = 0; i < allApps.size() - 1; i++) {
                  App a = allApps.get(i);
                  if(a.getDependence().equals(upAppDependence)) {
                    firstFolderItemPos = i;
                    break;
                  }
                }


                for (int i = tempApps.size() - 1; i >= 0; i--) {
                  allApps.add(firstFolderItemPos, tempApps.get(i));
                }
              } else {
                ArrayList<App> tempApps = new ArrayList<>();
                for (int i = downPosition; i <= downPosition + downAppCountPosition; i++) {
                  tempApps.add(allApps.get(i));
                }
                for (int i = downPosition + downAppCountPosition; i >= downPosition; i--) {
                  allApps.remove(downPosition);
                }
                for (int i = tempApps.size() - 1; i >= 0; i--) {
                  allApps.add(upPosition - (tempApps.size() - 1), tempApps.get(i));
                }
              }
            }
          } else if(!downAppIsFolder && downAppIsInFolder && upAppIsFolder) {
            allApps.remove(downPosition);
            if (isAboveUpItem) {
              downApp.setDependence("");
              allApps.add(upPosition - 1, downApp);
            } else {
              downApp.setDependence(upApp.getDependence());
              allApps.add(upPosition, downApp);
            }
          } else if(!downAppIsFolder && downAppIsInFolder && !upAppIsFolder && upAppIsInFolder && downAppDependence.equals(upAppDependence)) {
            allApps.remove(downPosition);
            if (isAboveUpItem) {
              allApps.add(upPosition - 1, downApp);
            } else {
              allApps.add(upPosition, downApp);
            }
          } else if(!downAppIsFolder && downAppIsInFolder && !upAppIsFolder && upAppIsInFolder && !downAppDependence.equals(upAppDependence)) {
            boolean last = false;
            if(upPosition + 1 <= allApps.size() - 1) {
              App nextApp = allApps.get(upPosition + 1);
              if(!upApp.getDependence().equals(nextApp.getDependence())) {
                last = true;
              }
            } else {
              last = true;
            }
            allApps.remove(downPosition);
            if (isAboveUpItem) {
              downApp.setDependence(upApp.getDependence());
              allApps.add(upPosition - 1, downApp);
            } else {
              if(last) {
                downApp.setDependence("");
              } else {
                downApp.setDependence(upApp.getDependence());
              }
              allApps.add(upPosition, downApp);
            }
          } else if(!downAppIsFolder && downAppIsInFolder && !upAppIsInFolder) {
            allApps.remove(downPosition);
            downApp.setDependence("");
            if (isAboveUpItem) {
              allApps.add(upPosition - 1, downApp);
            } else {
              allApps.add(upPosition, downApp);
            }
          } else if(!downAppIsInFolder && !upAppIsFolder && upAppIsInFolder) {
            boolean last = false;
            if(upPosition + 1 <= allApps.size() - 1) {
              App nextApp = allApps.get(upPosition + 1);
              if(!upApp.getDependence().equals(nextApp.getDependence())) {
                last = true;
              }
            } else {
              last = true;
            }
            allApps.remove(downPosition);
            if (isAboveUpItem) {
              downApp.setDependence(upApp.getDependence());
              allApps.add(upPosition - 1, downApp);
            } else {
              if(last) {
                downApp.setDependence("");
              } else {
                downApp.setDependence(upApp.getDependence());
              }
              allApps.add(upPosition, downApp);
            }
          }
        } else {
          if(downAppIsFolder && upAppIsFolder) {
            ArrayList<App> tempApps = new ArrayList<>();
            for(int i = downPosition; i <= downPosition + downAppCountPosition; i++) {
              tempApps.add(allApps.get(i));
            }
            for(int i = downPosition + downAppCountPosition; i >= downPosition; i--) {
              allApps.remove(downPosition);
            }
            if(isAboveUpItem) {
              for(int i = tempApps.size() - 1; i >= 0; i--) {
                allApps.add(upPosition, tempApps.get(i));
              }
            } else {
              for (int i = tempApps.size() - 1; i >= 0; i--) {
                // After the folder row come its upAppCountPosition members, so the block is
                // inserted past all of them.
                allApps.add(upPosition + 1 + upAppCountPosition, tempApps.get(i));
              }
            }
          } else if(!downAppIsInFolder && upAppIsFolder) {
            allApps.remove(downPosition);
            if (isAboveUpItem) {
              downApp.setDependence("");
              allApps.add(upPosition, downApp);
            } else {
              downApp.setDependence(upApp.getDependence());
              allApps.add(upPosition + 1, downApp);
            }
          } else if(downAppIsFolder && !upAppIsInFolder) {
            ArrayList<App> tempApps = new ArrayList<>();
            for (int i = downPosition; i <= downPosition + downAppCountPosition; i++) {
              tempApps.add(allApps.get(i));
            }
            for (int i = downPosition + downAppCountPosition; i >= downPosition; i--) {
              allApps.remove(downPosition);
            }
            if(isAboveUpItem) {
              for(int i = tempApps.size() - 1; i >= 0; i--) {
                allApps.add(upPosition, tempApps.get(i));
              }
            } else {
              for(int i = tempApps.size() - 1; i >= 0; i--) {
                allApps.add(upPosition + 1, tempApps.get(i));
              }
            }
          } else if(!downAppIsInFolder && !upAppIsInFolder) {
            allApps.remove(downPosition);
            if(isAboveUpItem) {
              allApps.add(upPosition, downApp);
            } else {
              allApps.add(upPosition + 1, downApp);
            }
          } else if(downAppIsFolder && !upAppIsFolder && upAppIsInFolder && !upAppIsFromDownFolder) {
            boolean last = false;
            if(upPosition + 1 <= allApps.size() - 1) {
              App nextApp = allApps.get(upPosition + 1);
              if(!upApp.getDependence().equals(nextApp.getDependence())) {
                last = true;
              }
            } else {
              last = true;
            }
            if(last) {
              if (isAboveUpItem) {
                ArrayList<App> tempApps = new ArrayList<>();
                for (int i = downPosition; i <= downPosition + downAppCountPosition; i++) {
                  tempApps.add(allApps.get(i));
                }

                for (int i = downPosition + downAppCountPosition; i >= downPosition; i--) {
                  allApps.remove(downPosition);
                }

                int firstFolderItemPos = 0;
                for(int i = 0; i < allApps.size() - 1; i++) {
                  App a = allApps.get(i);
                  if(a.getDependence().equals(upAppDependence)) {
                    firstFolderItemPos = i;
                    break;
                  }
                }


                for (int i = tempApps.size() - 1; i >= 0; i--) {
                  // The block goes before the first row carrying the target's dependence, as in
                  // the downward case.
                  allApps.add(firstFolderItemPos, tempApps.get(i));
                }
              } else {
                ArrayList<App> tempApps = new ArrayList<>();
                for (int i = downPosition; i <= downPosition + downAppCountPosition; i++) {
                  tempApps.add(allApps.get(i));
                }
                for (int i = downPosition + downAppCountPosition; i >= downPosition; i--) {
                  allApps.remove(downPosition);
                }
                for (int i = tempApps.size() - 1; i >= 0; i--) {
                  // Below the last member, the block is inserted right after it.
                  allApps.add((upPosition + 1), tempApps.get(i));
                }
              }
            }
          } else if(!downAppIsFolder && downAppIsInFolder && upAppIsFolder) {
            allApps.remove(downPosition);
            if (isAboveUpItem) {
              downApp.setDependence("");
              allApps.add(upPosition, downApp);
            } else {
              downApp.setDependence(upApp.getDependence());
              // Dropped below a folder row, the app joins it as first member.
              allApps.add(upPosition + 1, downApp);
            }
          } else if(!downAppIsFolder && downAppIsInFolder && !upAppIsFolder && upAppIsInFolder && downAppDependence.equals(upAppDependence)) {
            allApps.remove(downPosition);
            if (isAboveUpItem) {
              allApps.add(upPosition, downApp);
            } else {
              allApps.add(upPosition + 1, downApp);
            }
          } else if(!downAppIsFolder && downAppIsInFolder && !upAppIsFolder && upAppIsInFolder && !downAppDependence.equals(upAppDependence)) {
            boolean last = false;
            if(upPosition + 1 <= allApps.size() - 1) {
              App nextApp = allApps.get(upPosition + 1);
              if(!upApp.getDependence().equals(nextApp.getDependence())) {
                last = true;
              }
            } else {
              last = true;
            }
            allApps.remove(downPosition);
            if (isAboveUpItem) {
              downApp.setDependence(upApp.getDependence());
              allApps.add(upPosition, downApp);
            } else {
              if(last) {
                downApp.setDependence("");
              } else {
                downApp.setDependence(upApp.getDependence());
              }
              // Below the last member the app leaves every folder; below any other member it joins
              // that folder.
              allApps.add(upPosition + 1, downApp);
            }
          } else if(!downAppIsFolder && downAppIsInFolder && !upAppIsInFolder) {
            allApps.remove(downPosition);
            downApp.setDependence("");
            if (isAboveUpItem) {
              allApps.add(upPosition, downApp);
            } else {
              // The member leaves its folder before it is inserted.
              allApps.add(upPosition + 1, downApp);
            }
          } else if(!downAppIsInFolder && !upAppIsFolder && upAppIsInFolder) {
            boolean last = false;
            if(upPosition + 1 <= allApps.size() - 1) {
              App nextApp = allApps.get(upPosition + 1);
              if (!upApp.getDependence().equals(nextApp.getDependence())) {
                last = true;
              }
            } else {
              last = true;
            }
            allApps.remove(downPosition);
            if (isAboveUpItem) {
              downApp.setDependence(upApp.getDependence());
              allApps.add(upPosition, downApp);
            } else {
              if(last) {
                downApp.setDependence("");
              } else {
                downApp.setDependence(upApp.getDependence());
              }
              // Same rule as the downward case, with the insertion index not shifted by the
              // removal.
              allApps.add(upPosition + 1, downApp);
            }
          }
        }


        ((FragmentOrder.OrderListAdapter) getAdapter()).notifyDataSetChanged();
        //save the new order (without folders) to the DB
        ArrayList<App> pureApps = new ArrayList<>();
        // Only rows whose category is not "fld" are handed on, in their new order.
        for(App a : allApps) {
          if(!a.getCategory().equals("fld")) {
            pureApps.add(a);
          }
        }
        // The filtered list and BarSide.SIDE are passed to SQLiteBase.exchange.
        SQLiteBase sql = new SQLiteBase(context);
        sql.exchange(pureApps, BarSide.SIDE);
      }

      //finishing item drawing
      if(downView != null) {
        ((FrameLayout) getParent()).removeView(floatingView);
        //reinit all variables
        downPosition = 0;
        // Positions and views go back to their idle values so the next gesture starts from fresh
        // state; a null downView also keeps a later press that starts no drag from moving or
        // removing an overlay.
        currentPosition = 0;
        upPosition = 0;
        downView = null;
        currentView = null;
        upView = null;
        ((FragmentOrder.OrderListAdapter) getAdapter()).notifyDataSetChanged();
        // BarsService is told about the change after the local adapter has been refreshed.
        iAdapter();
      }
    }

    // Every event reaching this method is reported as consumed, so the gesture stays with this
    // list.
    return true;
  }

  /**
   * Example with 100px rows and a scroll offset of 250: Y = 130 gives (250 + 130) % 100 = 80, past
   * the halfway mark of 50, so the finger is in the lower half.
   */
  private boolean isUp(float itemH, float Y) {
    // The scroll offset is treated as hundredths of a row and turned into pixels: 250 means two
    // and a half rows, or 250px with 100px rows.
    float offset = computeVerticalScrollOffset() / 100f * itemH;
    float where = (offset + Y) % itemH;
    if(where <= itemH / 2) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Example with 100px rows and a scroll offset of 250: Y = 130 gives (250 + 130) / 100 = 3.8,
   * cast to position 3; the result is not bounded by the list size, which is why callers compare
   * it with allApps.size().
   */
  private int computePosition(float itemH, float Y) {
    float offset = computeVerticalScrollOffset() / 100f * itemH;
    int realPosition = (int) ((offset + Y) / itemH);
    return realPosition;
  }

  /**
   * Starts BarsService with the current side under "info" and "adapter" under "command".
   */
  private void iAdapter() {
    Intent i = new Intent(context, BarsService.class);
    i.putExtra("info", BarSide.SIDE);
    i.putExtra("command", "adapter");
    context.startService(i);
  }



}
