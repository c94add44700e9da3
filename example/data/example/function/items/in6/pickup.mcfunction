# Run as the doctor who emptied stash box in6 (Stashes.finish), at their position.
tag @s add found_in6
say found what stash in6 held.
