/*
 * Runnable that posts one EventBus event when run, picked by the action id fixed at construction;
 * PhilipsDisplay schedules id 0 after a screenshot request.
 */
package sicp.control;

import de.greenrobot.event.EventBus;

import events.LayoutExpiredEvent;
import events.RegionMediaSwitchedEvent;
import events.RestartRequest;
import events.ScreenShotExternalEvent;

import app.display2.ScheduleItem;

public final class ActionTask
  implements Runnable
{
  public final int actionId;
  
  public ActionTask(int paramInt){
      actionId = paramInt;
  }


 @Override
 public final void run(){
     // Ids other than 0, 1 and 2, negatives included, fall to the default and post
     // RegionMediaSwitchedEvent.
     switch(actionId) {


      case 0:
         // The path matches the file path PhilipsDisplay.takeScreenshot puts in its broadcast.
         EventBus.getDefault().post(new ScreenShotExternalEvent("/sdcard/Pictures/screen.jpg"));
         return;
      case 1:
         EventBus.getDefault().post(new LayoutExpiredEvent(0, ScheduleItem.createFallback(), "splash"));
         return;
      case 2:
         EventBus.getDefault().post(new RestartRequest());
         return;
      default:
         EventBus.getDefault().post(new RegionMediaSwitchedEvent()) ;
         return;
         
             }

        }

    }
