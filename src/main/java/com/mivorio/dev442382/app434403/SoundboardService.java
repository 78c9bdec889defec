package com.mivorio.dev442382.app434403;

// The audio service as the screens bind it (action "...soundboard.action.START"); its binder hands
// out this AudioService.
public class SoundboardService extends AudioService
{
}
