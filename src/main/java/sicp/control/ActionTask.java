package sicp.control;

import app.events.ActivityRequest;
import app.events.HomeRequest;
import app.events.RestartRequest;
import app.events.ScreenshotRequest;

import app.display2.ScheduleItem;

/**
 * Runnable that posts one request chosen by actionId; any id above 2 posts a home request.
 */
public final class ActionTask
  implements Runnable
{
  public final int actionId;
  
  public ActionTask(int paramInt){
      actionId = paramInt;
  }


 @Override
 public final void run(){
     switch(actionId) {


      case 0:
         // The path matches the file the screenshot broadcast in PhilipsDisplay writes to.
         i4.d.b().e(new ScreenshotRequest("/sdcard/Pictures/screen.jpg"));
         return;
      case 1:
         i4.d.b().e(new ActivityRequest(0, ScheduleItem.current(), "splash"));
         return;
      case 2:
         i4.d.b().e(new RestartRequest());
         return;
      default:
         i4.d.b().e(new HomeRequest()) ;
         return;
         
             }

        }

    }
